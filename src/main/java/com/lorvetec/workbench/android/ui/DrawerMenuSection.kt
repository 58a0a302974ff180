/*
 * Names the three drawer menu sections, declared in the order Business, Analysis, System.
 */
package com.lorvetec.workbench.android.ui

enum class DrawerMenuSection {
    Business,
    Analysis,
    System
}
