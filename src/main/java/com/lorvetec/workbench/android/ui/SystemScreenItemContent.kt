/*
 * Draws one lazy-list item as a full-width white card around the role-permission editor. The card
 * has 16dp rounded corners, a 1dp hopuHairline border and zero elevation.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

/**
 * Creates no state of its own: every parameter is shared mutable state, a scope or the session,
 * all owned by the caller. Changes made inside the card are therefore seen by whoever else holds
 * the same state objects.
 */
@Composable
internal fun LazyItemScope.SystemScreenItemContent(  permissionsDirty: MutableState<Boolean>,
  permissionsSaving: MutableState<Boolean>,
  scope: CoroutineScope,
  session: AppSession,
  permissions: MutableState<List<HopuRolePermissionDTO>>,
  actionMessage: MutableState<String>,) {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                border = BorderStroke(1.dp, hopuHairline),
                                elevation = CardDefaults.cardElevation(0.dp),
                            ) {
                                // The six arguments are passed unchanged, in declaration order, to
                                // SystemPermissionsContent.
                                SystemPermissionsContent(permissionsDirty, permissionsSaving, scope, session, permissions, actionMessage)
                            }
                            
}
