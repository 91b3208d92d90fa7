/*
 * Connects to a paired Bluetooth device over an RFCOMM socket, shows each text line the device
 * sends, and sends one-character commands from buttons. MainActivity gives the system Bluetooth
 * adapter to the BluetoothApp composable, which keeps all state in remembered values: the selected
 * device, the connected flag, one shared socket and the received lines. Picking a device runs
 * connectToDevice on Dispatchers.IO. Once isConnected turns true, an effect starts a reader loop
 * that appends lines, and parseDistanceData formats them for display. A read or write failure
 * closes the socket and clears isConnected, which brings back the device list and makes the
 * auto-connect effect retry the still-selected device every 2000 ms.
 */
package com.example.irm

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager's adapter is null on hardware without Bluetooth, and BluetoothApp then lists
        // no devices.
        setContent { BluetoothApp(getSystemService(BluetoothManager::class.java)?.adapter) }
    }
}

@Composable
fun BluetoothApp(bluetoothAdapter: BluetoothAdapter?) {
    val context = LocalContext.current
    // Filled only by the bonded-device effect in the disconnected branch.
    val devices = remember { mutableStateOf(listOf<BluetoothDevice>()) }
    // Stays set after a failed or lost connection, so the auto-connect effect keeps retrying this
    // device.
    val selectedDevice = remember { mutableStateOf<BluetoothDevice?>(null) }
    // Chooses which of the two screens is shown, and is a key of both connection effects; a read
    // or write failure sets it back to false.
    val isConnected = remember { mutableStateOf(false) }
    val batteryLevel = remember { mutableIntStateOf(1) }
    // The single socket shared by the reader loop, every sendCommand call and the dispose cleanup.
    val bluetoothSocket = remember { mutableStateOf<BluetoothSocket?>(null) }
    // Each received line is appended here, and nothing in this composable removes entries.
    val distanceData = remember { mutableStateOf(listOf<String>()) }
    // Tied to this composition. Both the device buttons and the reader loop launch into it.
    val coroutineScope = rememberCoroutineScope()

    val lazyColumnState = rememberLazyListState()

    // Counts the dialog's answers; reading it below makes each answer recompose this screen.
    val permissionAnswers = remember { mutableIntStateOf(0) }

    // درخواست مجوزهای بلوتوث
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionAnswers.intValue++ }

    // From API level 31 the runtime permissions CONNECT and SCAN are needed. Older levels use
    // BLUETOOTH and BLUETOOTH_ADMIN, which Android grants at install time rather than through the
    // dialog.
    val requiredPermissions = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

    // Recomputed on every recomposition from the current grant state, and after each answer of
    // the dialog.
    val hasPermissions = permissionAnswers.intValue >= 0 && requiredPermissions.all {
        androidx.core.content.ContextCompat.checkSelfPermission(context, it) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    // Asks once when this composable enters composition. The answer recomposes the screen, which
    // then shows the device list if the permissions were granted.
    LaunchedEffect(Unit) {
        if (!hasPermissions) {
            requestPermissionLauncher.launch(requiredPermissions)
        }
    }

    // مدیریت اتصال خودکار
    LaunchedEffect(selectedDevice.value, isConnected.value) {
        if (selectedDevice.value != null && !isConnected.value) {
            // Retries every 2000 ms until a socket connects, each attempt off the main thread.
            // Changing either key cancels the loop at its next delay.
            while (true) {
                try {
                    // The !! holds because the check above found the device non-null within this
                    // same effect run.
                    val socket = withContext(Dispatchers.IO) { connectToDevice(selectedDevice.value!!) }
                    if (socket != null) {
                        bluetoothSocket.value = socket
                        isConnected.value = true
                        break
                    }
                    // A null socket means connectToDevice already caught and logged the failure,
                    // so only the wait remains.
                    delay(2000)
                } catch (e: Exception) {
                    // Any other exception thrown while connecting also waits 2000 ms and retries.
                    delay(2000)
                }
            }
        }
    }

    // خواندن لحظه‌ای داده‌ها
    LaunchedEffect(isConnected.value, bluetoothSocket.value) {
        // Runs again whenever the flag or the socket changes, so each new socket gets its own
        // reader.
        if (isConnected.value && bluetoothSocket.value != null) {
            // Blocking reads go to Dispatchers.IO. Because the loop runs in the composition scope,
            // restarting this effect does not cancel it.
            coroutineScope.launch(Dispatchers.IO) {
                val socket = bluetoothSocket.value
                try {
                    // With no input stream, the loop ends at once and the connection flag stays
                    // unchanged.
                    val reader = socket?.inputStream?.bufferedReader() ?: return@launch
                    // The flag is checked only between lines, so clearing it stops this loop after
                    // the next line arrives or the read fails.
                    while (isConnected.value) {
                        // Null means the stream ended, and the loop exits without changing
                        // isConnected.
                        val line = reader.readLine() ?: break
                        // readLine already drops the line terminator, and trim removes any other
                        // surrounding whitespace, so " DF42 " is stored as "DF42".
                        distanceData.value = distanceData.value + line.trim()
                        withContext(Dispatchers.Main) {
                            // Keeps the newest line visible on the main thread. After the first
                            // line the size is 1, so it scrolls to index 0.
                            lazyColumnState.scrollToItem(distanceData.value.size - 1)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    // This reader's socket is closed before the auto-connect effect replaces it.
                    socket?.close()
                    // Switches the screen back to the device list and restarts the auto-connect
                    // effect, since selectedDevice is still set.
                    isConnected.value = false
                }
            }
        }
    }

    // رابط کاربری
    if (isConnected.value && selectedDevice.value != null) {
        // The connected screen: received lines fill the remaining height, with the command panel
        // below them.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // لیست پاسخ‌های دریافتی
            LazyColumn(
                state = lazyColumnState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(8.dp)
            ) {
                // Lines are stored raw and formatted only when they are displayed.
                items(distanceData.value) { data ->
                    Text(text = parseDistanceData(data))
                }
            }

            // پنل کنترل
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each button writes a single character on the main thread. A failed write closes
                // the socket and clears isConnected through the callback.
                FilledTonalButton(
                    onClick = { sendCommand('A', bluetoothSocket.value) { isConnected.value = false } },
                    modifier = Modifier.padding(8.dp)
                ) {
                    Text(text = "ذخیره درجه")
                }

                Row (
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ){
                    // Sends 'D', 'E' and 'C' in the same way as the button above.
                    FilledTonalButton(
                        onClick = { sendCommand('D', bluetoothSocket.value) { isConnected.value = false } },
                        modifier = Modifier.padding(8.dp)
                    ) {
                        Text(text = "فعال سازی پارکینگ")
                    }

                    FilledTonalButton(
                        onClick = { sendCommand('E', bluetoothSocket.value) { isConnected.value = false } },
                        modifier = Modifier.padding(8.dp)
                    ) {
                        Text(text = "روشن سازی ریموت")
                    }
                    FilledTonalButton(
                        onClick = { sendCommand('C', bluetoothSocket.value) { isConnected.value = false } },
                        modifier = Modifier.padding(8.dp)
                    ) {
                        Text(text = "شمارنده پارکینگ")
                    }
                }
                FilledTonalButton(
                    onClick = { sendCommand('B', bluetoothSocket.value) { isConnected.value = false } },
                    modifier = Modifier.padding(8.dp)
                ) {
                    Text(text = "لحظه ای")
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                )
                {
                    // Sends 'F' and 'G', each handled like every other command button.
                    FilledTonalButton(
                        onClick = { sendCommand('F', bluetoothSocket.value) { isConnected.value = false } },
                        modifier = Modifier.padding(8.dp)
                    ) {
                        Text(text = "پشت")
                    }
                    FilledTonalButton(
                        onClick = { sendCommand('G', bluetoothSocket.value) { isConnected.value = false } },
                        modifier = Modifier.padding(8.dp)
                    ) {
                        Text(text = "جلو")
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // نمایش وضعیت باتری
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the current batteryLevel value, which starts at 1.
                    Text(
                        text = "باتری: ${batteryLevel.intValue}%",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "🔋",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 24.sp
                    )
                }
            }
        }
    } else {
        // The disconnected screen, shown until a connect succeeds and again after any failure.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "انتخاب دستگاه بلوتوث HC-05",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            if (hasPermissions) {
                // Keyed on Unit, so it runs each time this branch enters composition, including
                // after a disconnect.
                LaunchedEffect(Unit) {
                    // Only already-bonded devices are listed; no discovery scan is started. A null
                    // adapter gives an empty set.
                    val pairedDevices = bluetoothAdapter?.bondedDevices ?: emptySet()
                    // A device with a null name fails the == true test and is left out.
                    devices.value = pairedDevices.filter { it.name?.contains("Nickan") == true }.toList()
                }

                if (devices.value.isEmpty()) {
                    Text(
                        text = "هیچ دستگاه HC-05 جفت‌شده‌ای یافت نشد",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp
                    )
                } else {
                    devices.value.forEach { device ->
                        OutlinedButton(
                            onClick = {
                                // Connects off the main thread. The device is selected only after
                                // this attempt, so the auto-connect effect doesn't try alongside it.
                                coroutineScope.launch {
                                    val socket = withContext(Dispatchers.IO) { connectToDevice(device) }
                                    // Set even when the socket is null, which hands the retries to
                                    // the auto-connect effect.
                                    selectedDevice.value = device
                                    if (socket != null) {
                                        bluetoothSocket.value = socket
                                        isConnected.value = true
                                    }
                                }
                            },
                            modifier = Modifier.padding(8.dp)
                        ) {
                            Text(
                                text = device.name ?: "دستگاه بدون نام",
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            } else {
                // Shown until the permission check passes, and checked again after each answer to
                // the dialog.
                Text(
                    text = "لطفاً مجوزهای بلوتوث را تأیید کنید",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 16.sp
                )
            }
        }
    }

    // پاکسازی منابع
    DisposableEffect(Unit) {
        // Closes whatever socket is current when BluetoothApp leaves composition.
        onDispose {
            bluetoothSocket.value?.close()
        }
    }
}

/**
 * Turns one stored line into display text by its two-letter prefix.
 */
fun parseDistanceData(data: String): String {
    return when {
        // For "DF42", removePrefix leaves "42", which goes into the front-distance template. A
        // line with neither prefix is shown whole after a fixed label.
        data.startsWith("DF") -> "فاصله جلو: ${data.removePrefix("DF")} سانتی‌متر"
        data.startsWith("DB") -> "فاصله عقب: ${data.removePrefix("DB")} سانتی‌متر"
        else -> "داده نامشخص: $data"
    }
}

// اتصال به دستگاه
private fun connectToDevice(device: BluetoothDevice): BluetoothSocket? {
    // Every attempt builds its RFCOMM socket for this one fixed service UUID.
    val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    var socket: BluetoothSocket? = null
    // Holds the socket being tried so the catch blocks can close it; socket is assigned only after
    // connect returns.
    var connectedSocket: BluetoothSocket? = null
    try {
        connectedSocket = device.createRfcommSocketToServiceRecord(uuid)
        // Blocks until it connects or fails, which is why every caller runs this function on
        // Dispatchers.IO.
        connectedSocket.connect()
        socket = connectedSocket
    } catch (e: IOException) {
        e.printStackTrace()
        connectedSocket?.close()
    } catch (e: SecurityException) {
        e.printStackTrace()
        connectedSocket?.close()
    }
    // Null means the connect failed with an IOException or a SecurityException, and the socket
    // made for it is closed. Every caller treats null as "still not connected".
    return socket
}

// ارسال فرمان به دستگاه
private fun sendCommand(command: Char, socket: BluetoothSocket?, onDisconnect: () -> Unit) {
    try {
        // write(Int) sends the low 8 bits, so 'A' goes out as the byte 65. With a null socket
        // nothing is written and onDisconnect is not called.
        socket?.outputStream?.write(command.toInt())
    } catch (e: IOException) {
        e.printStackTrace()
        socket?.close()
        // Runs after the socket is closed. The caller's callback clears isConnected, which lets
        // the auto-connect effect open a new socket.
        onDisconnect()
    } catch (e: SecurityException) {
        e.printStackTrace()
        socket?.close()
        onDisconnect()
    }
}
