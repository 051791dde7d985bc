/*
 * Robolectric tests for the widget provider. Each test writes session keys into the
 * "CapacitorStorage" preferences and points them at a local StatusApi server. It then sends the
 * same APPWIDGET_UPDATE broadcast a launcher would and waits for any threads the update starts.
 * Finally it reads the status, counts and organisation texts, and the dot's colour filter, from
 * the views the shadow AppWidgetManager holds.
 */
package com.fennelin.pulse

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PulseWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("CapacitorStorage", 0)
    /**
     * JUnit builds a new instance per test, so each test starts its own server with one "up"
     * monitor, refresh token "refresh-1" and access token "access-1".
     */
    private val api = StatusApi("org-1", "Fennelin SA", listOf("up"), "refresh-1", "access-1")
    /**
     * Set by the default uncaught-exception handler in place(); it stays null unless a background
     * thread of the widget throws.
     */
    private var crash: Throwable? = null

    @After
    fun stop() = api.stop()

    /**
     * Passing a null refresh removes the key. commit() writes synchronously, so the values are
     * stored before the broadcast is sent.
     */
    private fun signIn(token: String, org: String = "org-1", refresh: String? = null) =
        prefs.edit().putString("pulse_api", api.url).putString("pulse_token", token)
            .putString("pulse_org", org).putString("pulse_refresh", refresh).commit()

    /** Coloca los widgets como un launcher, envía APPWIDGET_UPDATE y espera al hilo del widget. */
    private fun place(vararg ids: Int): List<View> {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        ids.forEach { mgr.bindAppWidgetId(it, ComponentName(app, PulseWidgetProvider::class.java)) }
        // Snapshot of live threads; the threads started after it are the ones the update spawned,
        // which are later joined.
        val before = Thread.getAllStackTraces().keys
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        // Runs the queued broadcast on the main looper so the provider's onReceive executes before
        // the joins.
        shadowOf(Looper.getMainLooper()).idle()
        (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(15000) }
        // Fails the test if any spawned thread died with an exception, since such exceptions would
        // otherwise not reach the test.
        assertEquals(null, crash)
        return ids.map { mgr.getViewFor(it) }
    }

    /** Textos de estado, contadores y organización, y el color del punto. */
    private fun shown(v: View) = listOf(R.id.pulse_status, R.id.pulse_counts, R.id.pulse_org)
        .map { v.findViewById<TextView>(it)!!.text.toString() } + v.findViewById<ImageView>(R.id.pulse_dot)!!.colorFilter

    /**
     * The expected dot filter; the list comparison in the tests relies on the filter's equals.
     */
    private fun dot(color: Int) = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

    @Test
    fun notSignedInShowsLoginPromptOnEveryWidget() {
        // No token is stored, so the stored organisation name "Mi Org" is expected next to the
        // login prompt on both widgets.
        prefs.edit().putString("pulse_org", "org-1").putString("pulse_org_name", "Mi Org").commit()
        place(1, 2).forEach { assertEquals(listOf("Iniciá sesión", "Abrí la app", "Mi Org", dot(Color.GRAY)), shown(it)) }
    }

    @Test
    fun signedInShowsStatusComputedByTheApi() {
        signIn("access-1")
        for ((monitors, expected) in listOf(
            listOf("up", "down", "degraded") to listOf("Incidente", "✔ 1   ✖ 1   ▲ 1   ·   3 total", Color.rgb(240, 68, 68)),
            listOf("degraded", "up") to listOf("Degradado", "✔ 1   ✖ 0   ▲ 1   ·   2 total", Color.rgb(250, 191, 36)),
            listOf("up") to listOf("Todo operativo", "✔ 1   ✖ 0   ▲ 0   ·   1 total", Color.rgb(33, 212, 130))
        )) {
            api.monitors = monitors
            // Index 1 checks the second widget. The organisation name expected there is the one
            // from the API response, not from preferences.
            val v = place(1, 2)[1]
            assertEquals(listOf(expected[0], expected[1], "Fennelin SA", dot(expected[2] as Int)), shown(v))
            assertEquals(expected[2], v.findViewById<TextView>(R.id.pulse_status)!!.currentTextColor)
        }
    }

    @Test
    fun expiredTokenIsRenewedAndSaved() {
        // "expired" does not match the server's access token, so the summary returns 401. The
        // refresh token matches, so the server issues a new random token.
        signIn("expired", refresh = "refresh-1")
        assertEquals("Todo operativo", shown(place(1)[0])[0])
        // The new token must have been written back to preferences.
        assertEquals(api.accessToken, prefs.getString("pulse_token", null))
    }

    @Test
    fun rejectedSessionShowsLoginPrompt() {
        // Both a missing refresh token and one the server rejects with 401 must end in the login
        // prompt. Here no organisation name is stored, and the expected label is "Acme Monitor".
        for (refresh in listOf(null, "revoked")) {
            signIn("expired", refresh = refresh)
            assertEquals(listOf("Iniciá sesión", "Abrí la app", "Acme Monitor", dot(Color.GRAY)), shown(place(1)[0]))
        }
    }

    @Test
    fun otherFailuresShowNoConnection() {
        // A wrong org id gets a 403, not a 401, so the expected result is "Sin conexión" rather
        // than the login prompt.
        signIn("access-1", org = "org-2")
        assertEquals(listOf("Sin conexión", "", "Acme Monitor", dot(Color.GRAY)), shown(place(1)[0]))
        // With the server stopped the request cannot connect. Widget id 2 is placed fresh and must
        // show the same text.
        api.stop()
        assertEquals("Sin conexión", shown(place(2)[0])[0])
    }

    @Test
    fun tapOpensTheApp() {
        // No session is stored, so the tap must open MainActivity even when the widget is not
        // signed in.
        place(1)[0].findViewById<View>(R.id.pulse_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
