/*
 * Runs MainActivity under Robolectric against the Room database, emptied before each test. It
 * checks list grouping, adding from the clipboard, deep links and QR images, backup export and
 * import, connecting, testing, deleting and reordering. Rows are seeded straight through the
 * config DAO by insert, and launch builds the activity. The tests act through clicks, popup items
 * found by title in clickMenu, and results fed back through Robolectric's activity and content
 * resolver shadows. Service effects are faked by status, which sends the status broadcast, and
 * names reads the adapter's rows so that waits can compare the visible order.
 */
package com.drarano.main

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.drarano.MainActivity
import com.drarano.R
import com.drarano.TunVpnService
import com.drarano.db.AppDatabase
import com.drarano.db.ConfigEntry
import com.drarano.db.ConfigType
import com.drarano.db.Engine
import com.drarano.db.SettingsStore
import com.drarano.profiles.latestDialog
import com.drarano.profiles.ok
import com.drarano.profiles.rows
import com.drarano.profiles.waitFor
import com.drarano.profiles.waitUntil
import com.drarano.ui.AddConfigBottomSheet
import com.drarano.ui.ConnectionInfoSheet
import com.drarano.ui.ListItem
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The main screen's jobs, each started the way the user starts it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls AppDatabase.get again rather than holding one reference.
     */
    private val db get() = AppDatabase.get(app)

    @Before
    fun clean() {
        // Each test starts with empty tables, so rows from an earlier test never show up in the
        // list.
        clearTables()
    }

    @Test
    fun listShowsStoredConfigsGroupedBySubscription() {
        // The subscription's id becomes the parent of alpha and beta.
        val sub = insert("Work sub", ConfigType.SUBSCRIPTION, "https://sub.example/s")
        insert("alpha", ConfigType.SINGLE_URL, "trojan://pw@alpha.example:443#alpha", parentId = sub)
        insert("beta", ConfigType.SINGLE_URL, "trojan://pw@beta.example:443#beta", parentId = sub)
        insert("Solo", ConfigType.SINGLE_URL, VLESS)
        val main = launch()
        // The children are hidden at first, so only the group and the standalone row show.
        waitUntil { main.names() == listOf("Work sub", "Solo") }

        // The expand arrow inside the group row opens its children, which then appear right below
        // it.
        main.row("Work sub").findViewById<View>(R.id.tv_expand_arrow).performClick()
        waitUntil { main.names() == listOf("Work sub", "alpha", "beta", "Solo") }
        // Child rows are picked out by their tv_server_name view, so this lists servers only, not
        // groups.
        val shown = main.list().rows(R.id.tv_server_name).map { it.findViewById<TextView>(R.id.tv_server_name).text.toString() }
        assertEquals(listOf("alpha", "beta"), shown)
    }

    @Test
    fun linkPastedIntoAddSheetBecomesRow() {
        // Set before launch, so the clipboard already holds the link when the paste item is
        // chosen.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("link", VLESS))
        val main = launch()
        main.findViewById<View>(R.id.btn_add).performClick()
        clickMenu("Вставить из буфера")

        val sheet = waitFor { main.addSheet() }
        // The name field is filled with "Solo", the link's text after '#'.
        assertEquals("Solo", sheet.requireView().findViewById<EditText>(R.id.et_config_name).text.toString())
        sheet.requireView().findViewById<View>(R.id.btn_save_config).performClick()
        waitUntil { main.names() == listOf("Solo") }
        val stored = runBlocking { db.configDao().getAll() }.single()
        // The saved row is a single-URL entry that keeps the link unchanged as its raw content.
        assertEquals(listOf(ConfigType.SINGLE_URL, VLESS), listOf(stored.type, stored.rawContent))
    }

    @Test
    fun installConfigDeepLinkFetchesConfigAndSavesIt() {
        // use runs close even if an assertion fails, so the server stops and the TLS default is
        // restored.
        LocalHttps(app).use { https ->
            https.serve("/c.txt", VLESS)
            // The Uri builder encodes the query parameters, so the whole https URL survives as one
            // url value.
            val link = Uri.parse("shimmer://install-config").buildUpon()
                .appendQueryParameter("url", https.url("/c.txt"))
                .appendQueryParameter("name", "From link")
                .build()
            val main = launch(Intent(Intent.ACTION_VIEW, link))

            // A longer limit is passed, as this step resolves the name and fetches over https
            // before the sheet opens.
            val sheet = waitFor(20_000) { main.addSheet() }
            assertEquals("From link", sheet.requireView().findViewById<EditText>(R.id.et_config_name).text.toString())
            sheet.requireView().findViewById<View>(R.id.btn_save_config).performClick()
            waitUntil { main.names() == listOf("From link") }
            assertEquals(VLESS, runBlocking { db.configDao().getAll() }.single().rawContent)
        }
    }

    @Test
    fun backupExportedThenImportedRestoresTheList() {
        insert("Work sub", ConfigType.SUBSCRIPTION, "https://sub.example/s")
        insert("Solo", ConfigType.SINGLE_URL, VLESS)
        val main = launch()
        waitUntil { main.names() == listOf("Work sub", "Solo") }

        // ShadowContentResolver maps this URI to the in-memory stream, so whatever the export
        // writes ends up in file.
        val uri = Uri.parse("content://com.drarano.test/backup.json")
        val file = ByteArrayOutputStream()
        shadowOf(main.contentResolver).registerOutputStream(uri, file)
        main.findViewById<View>(R.id.btn_add).performClick()
        clickMenu("Экспорт бэкапа")
        // The export starts a create-document request; the test answers it with the registered
        // URI.
        val create = waitFor { shadowOf(main).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The toast "Бэкап сохранён" marks that writing has finished.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Бэкап сохранён" }

        // The tables are emptied under the open activity, so the import below has to refill the
        // list by itself.
        clearTables()
        waitUntil { main.names().isEmpty() }
        // The exported bytes are served back from the same URI for the import.
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream(file.toByteArray()))
        main.findViewById<View>(R.id.btn_add).performClick()
        clickMenu("Импорт списка или бэкапа")
        val open = waitFor { shadowOf(main).nextStartedActivityForResult }
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Both names return, in the same order as before the export.
        waitUntil { main.names() == listOf("Work sub", "Solo") }
    }

    @Test
    fun connectButtonStartsServiceWithEntryAndStatusLineFollowsBroadcast() {
        val id = insert("Solo", ConfigType.SINGLE_URL, VLESS)
        val main = launch()
        waitUntil { main.names() == listOf("Solo") }

        main.row("Solo").findViewById<View>(R.id.btn_group_connect).performClick()
        // The system's VPN consent screen; the user allows it.
        val consent = waitFor { shadowOf(main).nextStartedActivityForResult }
        // A null prepare result makes VpnService.prepare report consent as already granted; it is
        // set before the consent result is delivered.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The started service intent must carry the start action and the chosen entry id; -1 is
        // the fallback if the extra is missing.
        val start = waitFor { shadowOf(app).nextStartedService }
        assertEquals(TunVpnService.ACTION_START_XRAY, start.action)
        assertEquals(id, start.getLongExtra("entry_id", -1L))
        // The entry is also stored as the last connected one.
        assertEquals(id, SettingsStore.lastConnectedEntryId(app))

        // The status line is checked only after this broadcast, so it must follow the text the
        // broadcast carries.
        status(id, "Подключено")
        waitUntil { main.findViewById<TextView>(R.id.tv_status).text.toString() == "Подключено" }
    }

    @Test
    fun singleServerTestShowsPingInRow() {
        val id = insert("Solo", ConfigType.SINGLE_URL, VLESS)
        val main = launch()
        waitUntil { main.names() == listOf("Solo") }

        // Consent is granted beforehand, so no consent activity comes between the menu choice and
        // the service start.
        ShadowVpnService.setPrepareResult(null)
        // Tapping the row opens its popup menu.
        main.row("Solo").performClick()
        clickMenu("Проверить")
        assertEquals(id, waitFor { shadowOf(app).nextStartedService }.getLongExtra("entry_id", -1L))
        // The ping extra of 42 is what the row must render as "42 мс".
        status(id, "Подключено", pingMs = 42)

        waitUntil { main.row("Solo").findViewById<TextView>(R.id.tv_group_alive).text.toString() == "✓ Доступен · 42 мс" }
        // The alive flag must also reach the database, not only the row's view.
        waitUntil { runBlocking { db.configDao().getById(id) }!!.isAlive }
    }

    @Test
    fun deleteAsksFirstThenRemovesRowWithItsServers() {
        val sub = insert("Work sub", ConfigType.SUBSCRIPTION, "https://sub.example/s")
        insert("alpha", ConfigType.SINGLE_URL, "trojan://pw@alpha.example:443#alpha", parentId = sub)
        insert("Other", ConfigType.SINGLE_URL, "trojan://pw@other.example:443#Other")
        val main = launch()
        waitUntil { main.names() == listOf("Work sub", "Other") }

        main.row("Work sub").performClick()
        clickMenu("Удалить")
        // The delete choice only opens a dialog; the list stays unchanged until it is confirmed.
        val dialog = latestDialog()
        assertEquals(listOf("Work sub", "Other"), main.names())
        dialog.ok()
        waitUntil { main.names() == listOf("Other") }
        // alpha is gone from the database too, so deleting a subscription removes its servers with
        // it.
        assertEquals(listOf("Other"), runBlocking { db.configDao().getAll() }.map { it.name })
    }

    @Test
    fun manualMoveUpReordersRowsAndSwitchesToManualOrder() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        // Inserted as A, B, C, which is the order the list shows before any move.
        for (name in listOf("A", "B", "C")) insert(name, ConfigType.SINGLE_URL, "trojan://pw@$name.example:443#$name")
        val main = launch()
        waitUntil { main.names() == listOf("A", "B", "C") }

        main.row("C").performClick()
        clickMenu("Выше")
        waitUntil { main.names() == listOf("A", "C", "B") }
        // One manual move switches the stored sort mode to MANUAL.
        assertEquals(SettingsStore.SortMode.MANUAL, SettingsStore.listSortMode(app))
    }

    @Test
    fun connectionInfoSheetOpens() {
        // Launched with empty tables and no status broadcast, so there is no connection to
        // describe.
        val main = launch()
        main.findViewById<View>(R.id.btn_conn_info).performClick()
        // Waits until the sheet fragment, found by its tag, has a view.
        val sheet = waitFor {
            (main.supportFragmentManager.findFragmentByTag(ConnectionInfoSheet.TAG) as? ConnectionInfoSheet)?.view
        }
        // With nothing connected, the empty-state view is visible.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.tv_conninfo_empty).visibility)
    }

    @Test
    fun installLinkWithoutUrlOrAnsweredWithAnErrorShowsDownloadFailure() {
        // The url parameter is empty; the screen must show the download failure toast without
        // opening the add sheet.
        val main = launch(Intent(Intent.ACTION_VIEW, Uri.parse("shimmer://install-config?url=")))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Не удалось скачать конфиг" }
        assertNull(main.addSheet())
        assertTrue(main.names().isEmpty())

        // Cleared so that the next wait cannot match the toast left by the first launch.
        ShadowToast.reset()
        LocalHttps(app).use { https ->
            val link = Uri.parse("shimmer://install-config").buildUpon().appendQueryParameter("url", https.url("/missing")).build()
            val failed = launch(Intent(Intent.ACTION_VIEW, link))
            waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "Не удалось скачать конфиг" }
            assertNull(failed.addSheet())
            // Neither failed link saved anything.
            assertTrue(runBlocking { db.configDao().getAll() }.isEmpty())
        }
    }

    @Test
    fun pickedImageOpensTheLinkOfItsQrCode() {
        val main = launch()
        // A 300×300 QR code holding the VLESS link, drawn as a PNG.
        pickImage(main, png(QRCodeWriter().encode(VLESS, BarcodeFormat.QR_CODE, 300, 300)))
        val sheet = waitFor { main.addSheet() }
        // The decoded link fills the sheet just as a pasted one does, including the name from
        // after '#'.
        assertEquals("Solo", sheet.requireView().findViewById<EditText>(R.id.et_config_name).text.toString())
        sheet.requireView().findViewById<View>(R.id.btn_save_config).performClick()
        waitUntil { main.names() == listOf("Solo") }
        assertEquals(VLESS, runBlocking { db.configDao().getAll() }.single().rawContent)

        // BitMatrix(300) has every bit off, so the PNG is all white and holds no QR code.
        pickImage(main, png(BitMatrix(300)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "QR-код на изображении не найден" }
    }

    /** "Открыть файл" with the system picker answering an image of [bytes] (a typed content URI). */
    private fun pickImage(main: MainActivity, bytes: ByteArray) {
        // The byte count in the path gives pictures of different sizes different URIs, each with
        // its own registered stream.
        val uri = Uri.parse("content://com.drarano.test.images/picked${bytes.size}.png")
        // The provider answers only getType, with image/png, so the picked URI resolves as an
        // image; every other operation returns null or 0.
        ShadowContentResolver.registerProviderInternal(uri.authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/png"
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        })
        shadowOf(main.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        main.findViewById<View>(R.id.btn_add).performClick()
        clickMenu("Открыть файл")
        // The picker request is answered with the registered URI, as if the user had chosen that
        // file.
        val open = waitFor { shadowOf(main).nextStartedActivityForResult }
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** [matrix] drawn black on white, as a PNG. */
    private fun png(matrix: BitMatrix): ByteArray {
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // A true bit draws black and a false bit white; every pixel is set, so none stays
            // transparent.
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        // PNG is lossless and ignores the quality value, so the pixels come through unchanged.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * runBlocking waits for the DAO call. The returned id is the new row's id, which tests use as
     * parentId for children and compare with entry_id.
     */
    private fun insert(name: String, type: ConfigType, raw: String, parentId: Long? = null): Long = runBlocking {
        db.configDao().insert(
            ConfigEntry(
                name = name, type = type, engine = Engine.AUTO, rawContent = raw, parentId = parentId,
                lastUpdated = System.currentTimeMillis(),
            ),
        )
    }

    /** Room refuses the main thread. */
    private fun clearTables() = thread { db.clearAllTables() }.join()

    /**
     * setup takes the activity through create, start and resume before it is returned; a null
     * intent leaves Robolectric's default intent.
     */
    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The status broadcast as the service sends it. */
    private fun status(entryId: Long, text: String, pingMs: Long? = null) {
        // setPackage keeps the broadcast inside the app's own package.
        val intent = Intent(TunVpnService.ACTION_STATUS).setPackage(app.packageName)
            .putExtra(TunVpnService.EXTRA_STATUS, text)
            .putExtra(TunVpnService.EXTRA_RUNNING, true)
            .putExtra(TunVpnService.EXTRA_ENTRY_ID, entryId)
        // ping_ms is added only when given, so plain status updates carry no ping.
        pingMs?.let { intent.putExtra("ping_ms", it) }
        app.sendBroadcast(intent)
    }

    private fun clickMenu(title: String) {
        // Waits until a popup menu exists and takes the most recent one.
        val menu = waitFor { ShadowPopupMenu.getLatestPopupMenu() }.menu
        // The title must match exactly; first throws NoSuchElementException if no item has it.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
        // Runs the item's action directly, as a tap on it would.
        menu.performIdentifierAction(item.itemId, 0)
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.rv_configs)

    /**
     * single fails unless exactly one row has a tv_group_name equal to name.
     */
    private fun MainActivity.row(name: String): View =
        list().rows(R.id.tv_group_name) { it == name }.single()

    /**
     * Null until the sheet fragment exists and has a view, which lets callers wait on it.
     */
    private fun MainActivity.addSheet(): AddConfigBottomSheet? =
        (supportFragmentManager.findFragmentByTag(AddConfigBottomSheet.TAG) as? AddConfigBottomSheet)?.takeIf { it.view != null }

    /** Names of the list's rows, top to bottom. */
    private fun MainActivity.names(): List<String> = (0 until adapter.itemCount).map {
        // A null item yields "", so a gap in the adapter still counts as a row in the compared
        // list.
        when (val item = adapter.itemAt(it)) {
            is ListItem.Group -> item.entry.name
            is ListItem.Server -> item.name
            null -> ""
        }
    }

    private companion object {
        /**
         * The part after '#' is "Solo", the name that the add sheet is expected to fill in.
         */
        const val VLESS = "vless://6ba85179-e30d-4f3d-9d2b-1b3f4b2b6e1a@solo.example:443?security=tls&type=tcp#Solo"
    }
}
