/*
 * Suspends while store.changeRole sets the member, by id, to role "viewer".
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.Member
import llc.deto.compra.data.store.AppStore

internal suspend fun setViewerRole(store: AppStore, member: Member) {
    store.changeRole(member.id, "viewer")
}
