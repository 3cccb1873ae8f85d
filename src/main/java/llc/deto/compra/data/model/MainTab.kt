package llc.deto.compra.data.model

/** Tabs of the main screen. */
enum class MainTab { LIST, ASSISTANT, PRICES, HISTORY, MORE }
