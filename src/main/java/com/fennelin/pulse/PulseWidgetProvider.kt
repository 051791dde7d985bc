/*
 * Renders a home-screen widget that shows an organisation's monitor status, fetched over HTTP with
 * credentials stored in shared preferences. onUpdate takes one goAsync result for the whole
 * broadcast and a shared counter, then calls render for each widget id. render shows a sign-in
 * prompt when the token or org id is missing; otherwise it shows a loading label and starts a
 * thread. That thread calls summaryConn, calls refreshAccess once on a 401, and turns the JSON
 * summary into a label, a colour and counts. The counter gives onUpdate and each thread one share,
 * and whichever releases the last share finishes the pending result.
 */
package com.fennelin.pulse

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Widget de pantalla de inicio. Lee las credenciales guardadas en
 * SharedPreferences "CapacitorStorage" y consulta /monitors/summary para
 * mostrar el estado.
 */
class PulseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // goAsync vale una vez por broadcast; lo termina el último hilo.
        val pending = goAsync()
        // Starts at 1 for onUpdate's own share. With two widgets that both start threads it goes
        // 1→2→3, onUpdate drops it to 2, and the second thread to finish reaches 0.
        val running = AtomicInteger(1)
        for (id in ids) render(context, mgr, id, pending, running)
        // Reaches 0 here only when no thread is still counted, for example when ids is empty or
        // every widget lacks credentials.
        if (running.decrementAndGet() == 0) pending?.finish()
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)

    private fun render(ctx: Context, mgr: AppWidgetManager, id: Int, pending: PendingResult?, running: AtomicInteger) {
        // One RemoteViews per widget; the placeholder and every later push reuse and mutate this
        // same object.
        val views = RemoteViews(ctx.packageName, R.layout.pulse_widget)

        // Tap en el widget → abrir la app
        val openIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        // Without a launch intent the widget is still drawn, but tapping it does nothing.
        if (openIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share a single
            // PendingIntent.
            val pi = android.app.PendingIntent.getActivity(
                ctx, 0, openIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.pulse_root, pi)
        }

        val p = prefs(ctx)
        val token = p.getString("pulse_token", null)
        val orgId = p.getString("pulse_org", null)
        val api = p.getString("pulse_api", "https://api.status.example")
        val orgName = p.getString("pulse_org_name", "Acme Monitor")

        // This path pushes the prompt and returns before incrementing the counter, so it never
        // holds the broadcast open.
        if (token.isNullOrEmpty() || orgId.isNullOrEmpty()) {
            views.setTextViewText(R.id.pulse_status, "Iniciá sesión")
            views.setTextViewText(R.id.pulse_counts, "Abrí la app")
            views.setTextViewText(R.id.pulse_org, orgName)
            views.setInt(R.id.pulse_dot, "setColorFilter", Color.GRAY)
            mgr.updateAppWidget(id, views)
            return
        }

        // Pushed before the request so the widget shows progress while the thread waits, up to the
        // 12-second timeouts.
        views.setTextViewText(R.id.pulse_status, "Actualizando…")
        views.setTextViewText(R.id.pulse_org, orgName)
        mgr.updateAppWidget(id, views)

        // goAsync keeps the broadcast alive after onUpdate returns, so the thread can still push
        // its result. The finally block counts this thread as done on every path, including the
        // early 401 return.
        running.incrementAndGet()
        thread {
            try {
                var conn = summaryConn(api, token, orgId)
                // 401 → renovar el token con pulse_refresh y reintentar una vez
                if (conn.responseCode == 401) {
                    // If the refresh token is missing or the refresh fails, conn is kept and the
                    // next check sees the same 401.
                    val newAccess = refreshAccess(api, p.getString("pulse_refresh", null))
                    if (newAccess != null) {
                        // The new token is stored so later updates start with it.
                        p.edit().putString("pulse_token", newAccess).apply()
                        conn.disconnect()
                        conn = summaryConn(api, newAccess, orgId)
                    }
                }
                // Reached either with the original 401 when refresh failed or with a second 401
                // after the retry.
                if (conn.responseCode == 401) {
                    views.setTextViewText(R.id.pulse_status, "Iniciá sesión")
                    views.setTextViewText(R.id.pulse_counts, "Abrí la app")
                    views.setInt(R.id.pulse_dot, "setColorFilter", Color.GRAY)
                    mgr.updateAppWidget(id, views)
                    conn.disconnect()
                    return@thread
                }
                // Any other error status makes inputStream throw, which ends in the catch branch.
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val o = JSONObject(json)
                val overall = o.optString("overall", "operational")
                val up = o.optInt("up", 0)
                val down = o.optInt("down", 0)
                val degraded = o.optInt("degraded", 0)
                val total = o.optInt("total", 0)

                // Any overall value other than "down" or "degraded", including unknown ones, is
                // shown as operational.
                val (label, color) = when (overall) {
                    "down" -> "Incidente" to Color.rgb(240, 68, 68)
                    "degraded" -> "Degradado" to Color.rgb(250, 191, 36)
                    else -> "Todo operativo" to Color.rgb(33, 212, 130)
                }
                views.setTextViewText(R.id.pulse_status, label)
                views.setTextColor(R.id.pulse_status, color)
                views.setInt(R.id.pulse_dot, "setColorFilter", color)
                views.setTextViewText(
                    R.id.pulse_counts,
                    "✔ $up   ✖ $down   ▲ $degraded   ·   $total total"
                )
                // The org name from the response takes precedence over the stored one.
                views.setTextViewText(R.id.pulse_org, o.optString("org", orgName))
                mgr.updateAppWidget(id, views)
            } catch (e: Exception) {
                // Network, HTTP and JSON failures all land here, and only the status text and dot
                // colour are changed.
                views.setTextViewText(R.id.pulse_status, "Sin conexión")
                views.setInt(R.id.pulse_dot, "setColorFilter", Color.GRAY)
                mgr.updateAppWidget(id, views)
            } finally {
                if (running.decrementAndGet() == 0) pending?.finish()
            }
        }
    }

    /**
     * Returns an unopened connection; the request is sent when the caller first reads
     * responseCode.
     */
    fun summaryConn(api: String?, bearer: String?, org: String?): HttpURLConnection {
        val c = (URL("$api/monitors/summary").openConnection() as HttpURLConnection)
        c.setRequestProperty("Authorization", "Bearer $bearer")
        c.setRequestProperty("X-Org-Id", org)
        c.connectTimeout = 12000; c.readTimeout = 12000
        return c
    }

    /** Renueva el access token con POST /auth/refresh. null si falla. */
    fun refreshAccess(api: String?, refresh: String?): String? {
        // With no refresh token, no request is made.
        if (refresh.isNullOrEmpty()) return null
        return try {
            val c = (URL("$api/auth/refresh").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 12000; readTimeout = 12000
            }
            c.outputStream.use { it.write(JSONObject().put("refresh_token", refresh).toString().toByteArray()) }
            // Any status other than exactly 200 yields null.
            if (c.responseCode != 200) { c.disconnect(); null }
            else {
                val body = c.inputStream.bufferedReader().use { it.readText() }
                // A missing or empty access_token becomes null, so the caller keeps the stored
                // token.
                JSONObject(body).optString("access_token", "").ifEmpty { null }
            }
        } catch (e: Exception) { null }
    }
}
