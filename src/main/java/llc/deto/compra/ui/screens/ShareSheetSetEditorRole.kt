/*
 * Suspends while store.changeRole sets the member, by id, to role "editor".
 */
package llc.deto.compra.ui.screens

import llc.deto.compra.data.model.Member
import llc.deto.compra.data.store.AppStore

internal suspend fun setEditorRole(store: AppStore, member: Member) {
    store.changeRole(member.id, "editor")
}
