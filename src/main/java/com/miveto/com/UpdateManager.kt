/*
 * Compares the installed version code with one fetched from a JSON update file. When the remote
 * code is higher, it opens UpdateActivity, passing the download URL, version names and notes as
 * extras. The check runs on an IO coroutine, and only the activity start switches to the main
 * thread. Any failure is printed and ends the check without opening anything.
 */
package com.miveto.com

import android.content.Context
import android.content.Intent
import android.os.Build

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateManager(private val context: Context) {

    private val BASE_JSON_URL = System.getProperty("miveto.update.url", "https://app-updates.example/update.json")

    fun checkForUpdate() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 1. Ver versión actual instalada
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // API 28 and later expose the code as a Long, which is narrowed to Int for the
                // comparison below.
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                }
                val currentVersionName = packageInfo.versionName ?: "1.0"

                // 2. Consultar server (con trucos para que no se guarde en caché)
                val noCacheUrl = "$BASE_JSON_URL?t=${System.currentTimeMillis()}"
                val dataOnline = RetrofitClient.api.checkUpdateFromJson(noCacheUrl)

                // 3. ¿Hay nuevas versiones? (Solo necesitamos el conteo)
                if (dataOnline.versionCode > currentVersionCode) {

                    // 4. Launch UpdateActivity
                    withContext(Dispatchers.Main) {
                        val intent = Intent(context, UpdateActivity::class.java)
                        // Send data to UpdateActivity
                        intent.putExtra("APK_URL", dataOnline.apkUrl)
                        intent.putExtra("NEW_VERSION", dataOnline.versionName)
                        intent.putExtra("NOTES", dataOnline.notes ?: "Actualización de seguridad y rendimiento.")
                        intent.putExtra("CURRENT_VERSION", currentVersionName)
                        // Needed when context is not an Activity, since such a context cannot
                        // start an activity outside a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
