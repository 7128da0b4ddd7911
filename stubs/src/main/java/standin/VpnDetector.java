// Stand-in server program for running the plug-in without a real Minecraft server.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.bukkit.plugin.java.JavaPlugin;

/** "VPNDetector": an address is a VPN when it is listed in plugins/VPNDetector/vpn-ips.txt (read on each call). */
public class VpnDetector extends JavaPlugin {
    public boolean isVpn(String ip) {
        File f = new File(getDataFolder(), "vpn-ips.txt");
        try {
            return f.exists() && Files.readAllLines(f.toPath()).stream().map(String::trim).anyMatch(l -> l.equals(ip));
        } catch (IOException e) {
            return false;
        }
    }
}
