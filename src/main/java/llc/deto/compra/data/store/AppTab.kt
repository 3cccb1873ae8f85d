package llc.deto.compra.data.store

import llc.deto.compra.data.model.MainTab

/** Places the menus send the user to, each shown on a main tab. */
enum class AppTab(val tab: MainTab) { LISTS(MainTab.LIST) }
