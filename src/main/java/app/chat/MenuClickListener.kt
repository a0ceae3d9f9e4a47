/*
 * Acts on a choice from the browser activity's dialog menus. vIndex values 0 to 6 each fix one
 * action, and only 3 also reads which, using it as the tab to switch to. Any other vIndex maps
 * which, from 0 to 12, to navigation, tabs, find, inbox, bookmark or dialog actions, and other
 * which values do nothing. All state touched here lives on the activity: tabs, currentTab, history
 * and bookmarks. Each tab-list change is followed by renderCurrentPage and updateTabCount so the
 * shown page and the counter match the list.
 */
package app.chat

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import app.nearby.NotificationHelper
import com.nordevex.baobab.near.R
import near.chat.NearMessenger
import java.util.UUID

class MenuClickListener(
    val activity: BrowserActivity,
    val vIndex: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
            when (vIndex) {
                0 -> activity.navigate(MailApi.baseUrl(activity) + "/mailbox", true)
                1 -> {
                    // saveHistory follows the clear so the stored copy matches the emptied list.
                    activity.history.clear()
                    activity.saveHistory()
                    Toast.makeText(activity, "Historique effacé", Toast.LENGTH_SHORT).show()
                }
                2 -> {
                    // The incoming-call alert and the call notification are removed before the
                    // call is rejected.
                    util.IncomingCallAlert.dismissIncomingAlert(activity)
                    NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL)
                    NearCallController.rejectCall()
                }
                3 -> {
                    // which is the tapped row, used directly as the tab index, so this dialog's
                    // rows must follow the order of tabs.
                    activity.currentTab = which
                    activity.renderCurrentPage()
                }
                4 -> {
                    // The new tab is appended and selected.
                    activity.tabs.add(Tab())
                    activity.currentTab = activity.tabs.lastIndex
                    activity.renderCurrentPage()
                    activity.updateTabCount()
                }
                5 -> {
                    // Same tab as the one menu item 10 opens below.
                    activity.tabs.add(Tab(null, null, null, true, 7, null))
                    activity.currentTab = activity.tabs.lastIndex
                    activity.renderCurrentPage()
                    activity.updateTabCount()
                }
                6 -> {
                    // The only tab is never removed; a fresh Tab replaces it so the list is never
                    // empty.
                    if (activity.tabs.size == 1) {
                        activity.tabs[0] = Tab()
                    } else {
                        activity.tabs.removeAt(activity.currentTab)
                        // Closing the last of three tabs (index 2) leaves lastIndex 1, so
                        // currentTab becomes 1. Closing an earlier tab keeps the index, which then
                        // points at the following tab.
                        activity.currentTab = activity.currentTab.coerceAtMost(activity.tabs.lastIndex)
                    }
                    activity.renderCurrentPage()
                    activity.updateTabCount()
                }
                else -> {
                    val v = activity.tabs
                    when (which) {
                        0 -> activity.navigate("baobab://newtab", true)
                        1 -> activity.navigate(MailApi.baseUrl(activity), true)
                        2 -> {
                            val inboxView = ScrollView(activity)
                            val inboxPanel = LinearLayout(activity)
                            inboxPanel.orientation = LinearLayout.VERTICAL
                            inboxPanel.setPadding(28, 28, 28, 48)
                            inboxView.addView(inboxPanel)
                            // The panel is filled by renderInbox first. refreshInbox is then
                            // handed a MessageRefreshTask holding the same panel and activity.
                            NearMessenger.renderInbox(inboxPanel, activity)
                            MailInbox.refreshInbox(activity, MessageRefreshTask(inboxPanel, activity))
                            AlertDialog.Builder(activity).setView(inboxView).setNegativeButton("Fermer", null).show()
                        }
                        3 -> activity.navigate(MailApi.baseUrl(activity) + "/mailbox", true)
                        4 -> activity.navigate(MailApi.baseUrl(activity) + "/campaigns", true)
                        5 -> activity.navigate("baobab://near", true)
                        6 -> activity.navigate("baobab://jeux", true)
                        7 -> {
                            // Find works only while a web view is shown; otherwise a toast
                            // explains it is unavailable.
                            if (!activity.isWebViewShowing()) {
                                Toast.makeText(activity, R.string.find_unavailable, Toast.LENGTH_SHORT).show()
                            } else {
                                activity.findBar.visibility = View.VISIBLE
                                activity.findInput.requestFocus()
                                // Selecting the previous query lets new typing replace it.
                                activity.findInput.selectAll()
                                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                    .showSoftInput(activity.findInput, InputMethodManager.SHOW_IMPLICIT)
                            }
                        }
                        8 -> activity.showLibraryDialog()
                        9 -> {
                            val url = v[activity.currentTab].url
                            // Internal baobab pages cannot be bookmarked.
                            if (BaobabRoutes.isBaobabUrl(url)) {
                                Toast.makeText(activity, "Ouvrez une page web pour favoriser", Toast.LENGTH_SHORT).show()
                            } else {
                                // Toggle: a bookmark with the same URL is removed. Otherwise a new
                                // one with a random id is put at the front.
                                val existing = activity.bookmarks.indexOfFirst { f -> f.url == url }
                                if (existing >= 0) {
                                    activity.bookmarks.removeAt(existing)
                                    Toast.makeText(activity, "Favori retiré", Toast.LENGTH_SHORT).show()
                                } else {
                                    activity.bookmarks.add(
                                        0,
                                        BookmarkDto(UUID.randomUUID().toString(), v[activity.currentTab].title, url)
                                    )
                                    Toast.makeText(activity, "Favori ajouté", Toast.LENGTH_SHORT).show()
                                }
                                // Saved after either the removal or the addition.
                                activity.saveBookmarks()
                                // The home view is redrawn only while it is visible, so its
                                // bookmark list stays current.
                                if (activity.hubScroll.visibility == View.VISIBLE) {
                                    activity.renderHome()
                                }
                            }
                        }
                        10 -> {
                            // Same new tab as vIndex 5, appended and selected.
                            v.add(Tab(null, null, null, true, 7, null))
                            activity.currentTab = v.lastIndex
                            activity.renderCurrentPage()
                            activity.updateTabCount()
                        }
                        11 -> activity.showClearDataDialog()
                        12 -> activity.navigate("baobab://settings", true)
                    }
                }
    }
    }
}
