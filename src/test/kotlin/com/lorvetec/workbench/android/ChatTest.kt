/*
 * Drives the chat screen end to end through AppDriver: signing in as the admin, typing and sending
 * messages, holding the voice button, tapping confirmation and notification cards, and searching
 * from the drawer. Each test checks both what the screen shows and the backend state that
 * `app.state` exposes for session `s-1`. Some tests also write into that state to mimic server
 * pushes or a stream ending, and then wait for the screen to react. Most checks go through
 * `waitUntil`-based helpers, so the UI can update asynchronously before an assertion fails.
 */
package com.lorvetec.workbench.android

import androidx.compose.ui.semantics.SemanticsActions
import com.lorvetec.workbench.android.api.HopuAssistantConfirmationDTO
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineItemDTO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A fresh driver is built for each test and released in `close`, so no state carries between
     * tests.
     */
    private val app = AppDriver()

    @After
    fun close() = app.close()

    /**
     * Waiting for both the input and the clear tag means the chat screen has finished composing
     * before a test interacts with it.
     */
    private fun openChat() {
        app.signIn("13800000001", "Admin1234")
        app.waitForTag("chat.input")
        app.waitForTag("chat.clear")
    }

    /**
     * Passes as soon as any on-screen text contains `part` as a substring, so a long reply can be
     * matched by one of its phrases.
     */
    private fun textContaining(part: String) = app.waitUntil("text containing '$part'") {
        app.host.texts().any { part in it }
    }

    /**
     * The send button only counts as usable once it is enabled, so waiting for that before
     * clicking avoids tapping a disabled button right after typing.
     */
    private fun send(text: String) {
        app.type("chat.input", text)
        app.waitUntil("send enabled") { app.isEnabled("chat.send") }
        app.click("chat.send")
    }

    /**
     * Calls the list's ScrollToIndex semantics action on the UI thread; the `!!` makes the test
     * throw if the list tag or the action is absent.
     */
    private fun scrollChatTo(index: Int) = app.host.onUi {
        app.host.nodeWithTag("chat.list")!!.config[SemanticsActions.ScrollToIndex].action!!(index)
    }

    /**
     * Copies the session's items into a new list, so callers get a snapshot rather than a live
     * view that could change while they iterate.
     */
    private fun items() = app.state { assistant["s-1"]!!.items.toList() }

    @Test
    fun sendsAMessageAndSeesTheReplyLiveAndOlderMessages() {
        openChat()
        assertFalse("nothing to send yet", app.isEnabled("chat.send"))
        send("门诊现在有多少患者？")
        textContaining("位在职同事")
        assertTrue(items().any { it.role == "user" && it.content == "门诊现在有多少患者？" })
        assertTrue(items().last().content!!.startsWith("好普口腔·中心店有"))
        // Read state: the reply was seen while the chat showed.
        app.waitUntil("timeline read") { app.state { !assistant["s-1"]!!.hasUnread } }
        // A new item pushed by the server arrives over the WebSocket.
        app.state {
            assistant["s-1"]!!.add(
                HopuAssistantTimelineItemDTO(
                    "",
                    "notification",
                    title = "新的提醒",
                    body = "王芳的复诊时间改到了明天上午",
                    cursor = "",
                    createdAt = "2025-01-01T09:00:00+08:00",
                ),
            )
        }
        textContaining("王芳的复诊时间改到了明天上午")
        // Scrolling to the top loads the older pages.
        repeat(4) { scrollChatTo(0); app.waitUntil("idle") { true } }
        // Each check scrolls to the top again, so pages that arrive after an earlier scroll are
        // paged through until the first message appears.
        app.waitUntil("oldest message") { scrollChatTo(0); "第1周的跟进情况怎么样？" in app.host.texts() }
    }

    @Test
    fun marksTheItemsWaitingAtSignInReadWhileTheChatShowsThem() {
        openChat()
        textContaining("今日患者简报")
        // Passes only once no item in the session is left with a null `readAt`.
        app.waitUntil("waiting items read") { items().none { it.readAt == null } }
    }

    @Test
    fun holdToTalkSendsWhatWasHeardAndSaysWhenNothingWas() {
        openChat()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Installs a fake microphone that yields a square wave, holds the voice button until the
        // newest stream has at least three chunks, then taps the button again to release it.
        fun speak(amplitude: Int) {
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(
                    audioData: ByteArray,
                    offsetInBytes: Int,
                    sizeInBytes: Int,
                    isBlocking: Boolean,
                ): Int {
                    // The short sleep paces reads roughly like a real recorder, so chunks build up
                    // over several reads instead of all at once.
                    Thread.sleep(20)
                    for (i in 0 until sizeInBytes step 2) {
                        // Writes 16-bit samples, where `i` steps by two bytes and `i / 40` flips
                        // sign every 20 samples. Bytes 0–38 hold +amplitude and bytes 40–78 hold
                        // −amplitude; with amplitude 0 every sample is silence.
                        val sample = if ((i / 40) % 2 == 0) amplitude else -amplitude
                        // The low byte is written first and `sample shr 8` supplies the high byte,
                        // giving little-endian PCM.
                        audioData[offsetInBytes + i] = sample.toByte()
                        audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
                    }
                    return sizeInBytes
                }
            })
            app.click("chat.voice.button")
            app.waitUntil("chunks sent") {
                // Reads the chunk count of the most recently added voice stream, treating no
                // stream as 0.
                app.state { assistant["s-1"]!!.voiceStreams.values.lastOrNull()?.chunks?.size ?: 0 } >= 3
            }
            app.click("chat.voice.button")
        }
        // The toggle switches the input into voice mode before the hold-to-talk button is used.
        app.click("chat.voice.toggle")
        speak(8000)
        textContaining("门诊今天的情况怎么样")
        app.waitUntil("sent as a message") {
            items().any { it.role == "user" && it.content.orEmpty().startsWith("门诊今天的情况怎么样") }
        }
        // An all-zero signal should produce no recognised text, so the screen is expected to show
        // the "didn't catch that" prompt instead of sending a message.
        speak(0)
        textContaining("没有听清，请再说一次")
        // Clearing the source keeps this fake microphone from leaking into later tests.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun holdToTalkSaysWhenTheServerEndsTheStream() {
        openChat()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // This source writes nothing into the buffer and only reports a full read, which is enough
        // for chunks to be produced.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                return sizeInBytes
            }
        })
        app.click("chat.voice.toggle")
        app.click("chat.voice.button")
        app.waitUntil("a chunk sent") {
            app.state { assistant["s-1"]!!.voiceStreams.values.lastOrNull()?.chunks?.size ?: 0 } >= 1
        }
        // Marking the newest stream cancelled in state plays the part of the server ending the
        // stream, and the screen must then announce that the session ended.
        app.state { assistant["s-1"]!!.voiceStreams.values.last().status = "cancelled" }
        textContaining("语音会话已结束")
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun showsAnActionConfirmedElsewhereAsConfirmed() {
        // The item is added before sign-in, so it is already in the timeline when the chat first
        // loads.
        app.state {
            assistant["s-1"]!!.add(
                HopuAssistantTimelineItemDTO(
                    "",
                    "chat",
                    role = "assistant",
                    content = "要把张晓雨调整为「到院接诊」吗？",
                    messagePayload = HopuAssistantMessageDTO(
                        confirmation = HopuAssistantConfirmationDTO(actionID = "act-elsewhere", title = "调整患者阶段"),
                    ),
                    actionId = "act-elsewhere",
                    actionStatus = "confirmed",
                    cursor = "",
                    createdAt = "2025-01-01T09:00:00+08:00",
                ),
            )
        }
        openChat()
        app.waitForTag("chat.confirmation.act-elsewhere")
        // The card must expose only its status tag, with no confirm or cancel button, because the
        // action is already confirmed.
        assertEquals(listOf("chat.confirmation.act-elsewhere.status"), app.host.tags().filter { it.startsWith("chat.confirmation.act-elsewhere.") })
        assertTrue("已确认" in app.host.texts())
    }

    @Test
    fun clearsTheChatHistory() {
        openChat()
        app.click("chat.clear")
        app.click("chat.clear.confirm")
        app.waitForTag("chat.empty")
        assertTrue(items().isEmpty())
        // A single clear is expected to raise the session's deleted revision to exactly 1.
        assertEquals(1L, app.state { assistant["s-1"]!!.deletedRevision })
    }

    @Test
    fun confirmsAndCancelsAProposedAction() {
        openChat()
        send("把张晓雨的阶段改为到院接诊")
        app.waitUntil("confirmation card") {
            app.host.tags().any { it.startsWith("chat.confirmation.") && it.endsWith(".confirm") }
        }
        // Clicks the first confirm button found; only one proposal exists at this point.
        app.click(app.host.tags().first { it.startsWith("chat.confirmation.") && it.endsWith(".confirm") })
        textContaining("已把张晓雨调整为「到院接诊」阶段。")
        // Confirming must change the patient's stage in backend state, not just the chat text.
        assertEquals("到院接诊", app.state { patients.first { it.name == "张晓雨" }.stage })
        app.waitForText("已确认")

        send("把李明的阶段改为成交排期")
        app.waitUntil("second card") {
            app.host.tags().any { it.startsWith("chat.confirmation.") && it.endsWith(".cancel") }
        }
        app.click(app.host.tags().first { it.startsWith("chat.confirmation.") && it.endsWith(".cancel") })
        textContaining("好的，已取消。李明仍在「到院接诊」阶段。")
        // After cancelling, the second patient's stage stays at its earlier value.
        assertEquals("到院接诊", app.state { patients.first { it.name == "李明" }.stage })
        // Both proposed actions stay recorded, one per outcome, so their set of statuses is
        // exactly confirmed and cancelled.
        assertEquals(
            setOf("confirmed", "cancelled"),
            app.state { assistant["s-1"]!!.actions.values.map { it.status }.toSet() },
        )

        // Asking for what is already so proposes nothing.
        send("把张晓雨的阶段改为到院接诊")
        textContaining("张晓雨已经在「到院接诊」阶段了，不需要调整。")
    }

    @Test
    fun notificationCardsExpandAndOpenPatientTaskAndPicker() {
        openChat()
        // Tapping the brief card expands it so its patient, task and picker buttons become
        // clickable.
        app.click("chat.notification.m9_daily_patient_brief.card")
        app.click("chat.notification.patient.p-2.button")
        app.waitForTag("chat.patient.dialog")
        textContaining("MR-1002")
        app.click("chat.patient.close")

        app.click("chat.notification.open_task.button")
        app.waitForTag("todo.pushed.task-10")

        // Closing the to-do module returns to the chat, so the next notification button can be
        // reached.
        app.click("module.close.待办任务")
        app.click("chat.notification.open_picker.button")
        app.waitForTag("panoramic.candidate.sheet")
    }

    @Test
    fun findsAMessageThroughTheDrawerSearch() {
        openChat()
        app.click("root.menu.button")
        app.type("sideMenu.search.field", "第10周")
        app.waitUntil("a search result") { app.host.tags().any { it.startsWith("drawer.search.result.") } }
        // Opening a result is expected to bring the matched message into view in the chat.
        app.click(app.host.tags().first { it.startsWith("drawer.search.result.") })
        app.waitForText("第10周的跟进情况怎么样？")
        app.click("root.menu.button")
        // A phrase with no match must show the empty-result tag rather than an empty list.
        app.type("sideMenu.search.field", "没有这句话")
        app.waitForTag("drawer.search.empty")
    }
}
