package llc.deto.compra.data.model

/** Estado de sincronización. */
enum class SyncStatus { IDLE, SYNCING, OFFLINE }
