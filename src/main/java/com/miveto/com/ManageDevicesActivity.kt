/*
 * Shows the account's TV devices and lets the user remove them. onCreate reads a token from the
 * launching intent, binds the views and calls loadDevices. loadDevices fetches the profile on the
 * IO dispatcher, then switches to the main thread to show either the list or the empty message.
 * Each row's remove callback calls removeDevice, which posts the id with the same token and then
 * calls loadDevices again. The list is therefore always rebuilt from the server rather than edited
 * in place.
 */
package com.miveto.com

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManageDevicesActivity : AppCompatActivity() {

    private lateinit var tokenStr: String
    lateinit var loader: ProgressBar
    lateinit var rvDevices: RecyclerView
    lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_devices)

        // If the extra is missing this becomes an empty string, which is passed unchanged to both
        // API calls.
        tokenStr = intent.getStringExtra("TOKEN") ?: ""

        loader = findViewById(R.id.loaderDevices)
        rvDevices = findViewById(R.id.rvDevices)
        tvEmpty = findViewById(R.id.tvNoDevices)

        rvDevices.layoutManager = LinearLayoutManager(this)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.headerDevices)) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Adds 8dp below the status bar inset. With a density of 2.75 that is 22px, so a 63px
            // status bar gives a top padding of 85px.
            view.setPadding(
                view.paddingLeft,
                statusBarInsets.top + (8 * resources.displayMetrics.density).toInt(),
                view.paddingRight,
                view.paddingBottom
            )
            insets
        }

        findViewById<View>(R.id.btnBackDevices).setOnClickListener { finish() }

        loadDevices()
    }

    fun loadDevices() {
        // All three views are reset to the loading state first, so a reload after a removal never
        // shows the old list next to the spinner.
        loader.visibility = View.VISIBLE
        rvDevices.visibility = View.GONE
        tvEmpty.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // El perfil incluye la lista de dispositivos de TV
                val res = RetrofitClient.api.getProfile(tokenStr)

                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    // A success flag with a null profile counts as a failure and only shows a
                    // toast, leaving both the list and the empty text hidden.
                    if (res.success && res.profile != null) {
                        // A null device list is treated as empty and shows the empty message.
                        val deviceList = res.profile.tvDevices ?: emptyList()

                        if (deviceList.isEmpty()) {
                            tvEmpty.visibility = View.VISIBLE
                        } else {
                            rvDevices.visibility = View.VISIBLE
                            // A new adapter is built on every load instead of updating the
                            // previous one.
                            rvDevices.adapter = DeviceAdapter(deviceList) { deviceId ->
                                removeDevice(deviceId)
                            }
                        }
                    } else {
                        Toast.makeText(this@ManageDevicesActivity, "Error al obtener dispositivos.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    Toast.makeText(this@ManageDevicesActivity, "Error de conexión.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun removeDevice(deviceId: Int) {
        loader.visibility = View.VISIBLE
        // The list stays hidden during the request, so no other row can be tapped before the
        // reload.
        rvDevices.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val payload = mapOf("id" to deviceId)
                val res = RetrofitClient.api.removeDevice(tokenStr, payload)

                withContext(Dispatchers.Main) {
                    // Shows whatever message the server returns, whether or not the removal
                    // succeeded.
                    Toast.makeText(this@ManageDevicesActivity, res.message, Toast.LENGTH_SHORT).show()
                    loadDevices() // Recargar lista tras borrar
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ManageDevicesActivity, "Error de red", Toast.LENGTH_SHORT).show()
                    // Reloading on failure too means loadDevices always clears the loader shown
                    // above and restores the list or the empty text.
                    loadDevices()
                }
            }
        }
    }
}
