/*
 * Loads the saved network settings, shows them in a Compose form of five text fields, and acts on
 * four buttons. Save stores the fields through NetworkPreferences. It then builds a shell chain
 * that reconfigures eth0 from the quoted values and runs it through su on the IO dispatcher,
 * toasting the outcome on the main thread. The other buttons clear the fields, fill the netmask
 * and DNS preset, or play a sound file through MediaPlayer. Edits live only in the composable's
 * remembered state until Save writes them.
 */
package com.example.staticipconfigurator

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.staticipconfigurator.ui.theme.StaticIPConfiguratorTheme
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The settings are loaded before setContent, so the first composition already shows the
        // stored values; the same prefs object is passed down so that Save writes through it.
        val prefs = NetworkPreferences(this)
        val saved = prefs.load()
        setContent {
            StaticIPConfiguratorTheme {
                // saved only seeds the remembered field states, so later edits are kept across
                // recompositions rather than reset to it.
                NetworkConfigScreen(prefs, saved)
            }
        }
    }

    /**
     * Passes the whole chain to su as one -c argument and blocks the calling thread in waitFor
     * until it exits, including the leading sleep 3. Returns true only when the chain exits 0; a
     * non-zero exit code or an exception is printed and returns false.
     */
    private fun runAsRoot(command: String): Boolean {
        try {
            // The array form hands the whole chain to su as one argument, so Runtime.exec does not
            // split it at spaces.
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            val result = process.waitFor()
            if (result != 0) {
                println("Erro ao executar o comando com root. Código: $result")
            }
            // A failing step in the && chain stops the chain, so for example a rejected route add
            // gives a non-zero code and false here.
            return result == 0
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return false
    }

    /* envolve o valor em aspas simples para o shell não interpretá-lo */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun playSystemSound(path: String) {
        try {
            val file = File(path)
            // Returning here happens before any MediaPlayer exists, so there is nothing to
            // release.
            if (!file.exists()) {
                println("Arquivo não encontrado: $path")
                return
            }
            // Only the descriptor of this stream is handed to MediaPlayer, which keeps its own copy,
            // so the stream is closed once the data source is set.
            val fis = FileInputStream(file)
            MediaPlayer().apply {
                fis.use { setDataSource(it.fd) }
                // prepare is the synchronous variant, so it loads the file on the calling thread
                // before start.
                prepare()
                start()
                // start returns while playback continues, so this listener is what releases the
                // player once the sound ends.
                setOnCompletionListener { release() }
            }
        } catch (e: Exception) {
            // Any failure is only printed; the caller's toast is shown either way.
            e.printStackTrace()
        }
    }

    /**
     * Being a member of the activity lets the buttons call the private runAsRoot and
     * playSystemSound.
     */
    @Composable
    fun NetworkConfigScreen(
        prefs: NetworkPreferences,
        saved: NetworkPreferences.NetworkConfig
    ) {
        val context = LocalContext.current
        // Coroutines launched from this scope are cancelled when the screen leaves the
        // composition.
        val scope = rememberCoroutineScope()
        // remember keeps each field across recompositions but not across activity recreation,
        // where the fields come back from the saved preferences instead.
        var ip by remember { mutableStateOf(saved.ip) }
        var gw by remember { mutableStateOf(saved.gw) }
        var mask by remember { mutableStateOf(saved.mask) }
        var dns1 by remember { mutableStateOf(saved.dns1) }
        var dns2 by remember { mutableStateOf(saved.dns2) }

        // The width is capped at 600dp and not stretched, so the column sizes to its content up to
        // that cap.
        Column(
            modifier = Modifier.widthIn(max = 600.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            /* linha 1 – campos ocupando toda a largura */
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row, so each of the two fields gets half of the width
                // left after the 12dp gap.
                OutlinedTextField(ip,   { ip = it },   label = { Text("IP", fontWeight = FontWeight.Bold) }, modifier = Modifier.weight(1f))
                OutlinedTextField(gw,   { gw = it },   label = { Text("Gateway", fontWeight = FontWeight.Bold) }, modifier = Modifier.weight(1f))
            }
            /* linha 2 – distribui igualmente cada campo */
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The three weighted fields here each take a third of the width left after two
                // 12dp gaps.
                OutlinedTextField(mask, { mask = it }, label = { Text("Netmask", fontWeight = FontWeight.Bold) }, modifier = Modifier.weight(1f))
                OutlinedTextField(dns1,{ dns1 = it }, label = { Text("DNS 1", fontWeight = FontWeight.Bold) }, modifier = Modifier.weight(1f))
                OutlinedTextField(dns2,{ dns2 = it }, label = { Text("DNS 2", fontWeight = FontWeight.Bold) }, modifier = Modifier.weight(1f))
            }

            // The column's 12dp spacing applies on both sides of this spacer, so fields and
            // buttons end up 12 + 24 + 12 = 48dp apart.
            Spacer(Modifier.height(24.dp))

            /* --------- linha 1 de botões --------- */
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                /* Salvar/Aplicar Configuração */
                Button(
                    onClick = {
                        prefs.save(ip, gw, mask, dns1, dns2)
                        /* reconfigura a eth0 com IP estático, rota padrão e DNS */
                        val cmd = """
                            sleep 3 && \
                            ip link set eth0 && \
                            ip addr flush dev eth0 && \
                            ifconfig eth0 ${shellQuote(ip)} netmask ${shellQuote(mask)} && \
                            ip route add default via ${shellQuote(gw)} dev eth0 && \
                            setprop net.dns1 ${shellQuote(dns1)} && \
                            setprop net.dns2 ${shellQuote(dns2)} && \
                            ip route replace default via ${shellQuote(gw)} dev eth0 table eth0 proto static
                        """.trimIndent()
                        // runAsRoot blocks, so it runs on the IO dispatcher; the toast follows on the
                        // UI thread.
                        scope.launch(Dispatchers.Main) {
                            // The preferences were saved before the command ran, so a false result
                            // still means saved but not applied; the toast appears only after the
                            // 3 second sleep and the rest of the chain finish.
                            val msg = if (withContext(Dispatchers.IO) { runAsRoot(cmd) }) "Configurações aplicadas e salvas" else "Configurações salvas, mas não aplicadas"
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(Color(0xFF4CAF50))
                ) {
                    Text("Salvar IP/DNS", fontWeight = FontWeight.Bold, color = Color.White)
                }

                /* Limpar Campos */
                Button(
                    onClick = {
                        ip = ""; gw = ""; mask = ""; dns1 = ""; dns2 = ""
                        Toast.makeText(context, "Campos limpos", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(Color(0xFFF44336))
                ) {
                    // Clearing only resets the screen state; the stored preferences keep their
                    // values until Save is pressed.
                    Text("Limpar Campos", fontWeight = FontWeight.Bold, color = Color.White)
                }
            }

            /* --------- linha 2 de botões --------- */
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                /* Preencher MG */
                Button(
                    onClick = {
                        mask  = "255.255.255.192"
                        dns1  = "10.1.4.100"
                        dns2  = "10.1.5.100"
                        Toast.makeText(context, "Máscara e DNS da Loja Exemplo aplicados", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(Color(0xFFFF9800))
                ) {
                    // The preset fills netmask and both DNS fields but leaves IP and gateway, and
                    // neither saves nor applies anything until Save is pressed.
                    Text("Máscara/DNS MG", fontWeight = FontWeight.Bold, color = Color.White)
                }

                /* Cam p2 */
                Button(
                    onClick = {
                        playSystemSound("/system/media/audio/ringtones/DreamTheme.ogg")
                        Toast.makeText(context, "Testando P2", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(Color(0xFF3F51B5))
                ) {
                    // The toast is shown even when the file is missing and playSystemSound returns
                    // early.
                    Text("Cam p2", fontWeight = FontWeight.Bold, color = Color.White)
                }
            }
        }

    }
}
