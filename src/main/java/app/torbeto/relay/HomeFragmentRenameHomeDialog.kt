/*
 * Renames a home on the server off the main thread, then, if the view still exists, reloads the
 * home list, updates the header and reports the result in a snackbar.
 */
package app.torbeto.relay

import android.content.Context
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun HomeFragment.renameHomeDialog(
  ctx: Context,
  home: HomeRef,
  name: String,
) {
  val renamed = withContext(Dispatchers.IO) { renameHomeDialogSaved(ctx, home, name) }
  if (_binding == null) return
  if (renamed == null) {
    Snackbar.make(binding.root, R.string.home_rename_failed, Snackbar.LENGTH_LONG).show()
    return
  }
  // A null reload keeps the current list instead of clearing it.
  homes = withContext(Dispatchers.IO) { renameHomeDialogLoad(ctx) } ?: homes
  updateHomeHeader()
  Snackbar.make(
    binding.root,
    getString(R.string.home_renamed, renamed),
    Snackbar.LENGTH_SHORT,
  ).show()
}
