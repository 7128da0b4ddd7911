package me.fenritro.rAuth.security;

import java.lang.reflect.Method;

import me.fenritro.rAuth.rAuth;

import org.bukkit.Bukkit;

/**
 * Optional VPN / proxy detector hook backed by a VPN-detection plugin.
 */
public class AntiVpn {

    private final rAuth plugin;
    private Method detectorMethod;
    private Object detectorInstance;

    public AntiVpn(rAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Detect the VPNDetector / AntiVPN plugin by name and reflectively resolve
     * a {@code boolean}-returning method taking the IP as a {@code String}.
     *
     * @return true if a supported plugin was found and the method has been resolved
     */
    public boolean init() {
        // Clearing first lets a repeated init drop a hook to a plugin that is no longer enabled.
        detectorInstance = null;
        detectorMethod = null;

        if (Bukkit.getPluginManager().isPluginEnabled("VPNDetector")) {
            Object inst = Bukkit.getPluginManager().getPlugin("VPNDetector");
            if (inst != null) tryResolve(inst, "isVpn", "isProxy", "checkIp");
        }
        // VPNDetector takes precedence; AntiVPN is tried only when it gave no usable method.
        if (detectorMethod == null &&
                Bukkit.getPluginManager().isPluginEnabled("AntiVPN")) {
            Object inst = Bukkit.getPluginManager().getPlugin("AntiVPN");
            if (inst != null) tryResolve(inst, "isVPN", "isProxy", "isVpn", "checkIp");
        }

        return detectorMethod != null;
    }

    /**
     * Names are tried in order, and the first public method taking a String and returning boolean
     * or Boolean wins.
     */
    private void tryResolve(Object inst, String... names) {
        for (String n : names) {
            try {
                Method m = inst.getClass().getMethod(n, String.class);
                if (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class) {
                    this.detectorMethod   = m;
                    this.detectorInstance = inst;
                    return;
                }
            } catch (NoSuchMethodException ignored) {}
        }
    }

    /** Returns true when the supplied IP is recognised as VPN/proxy traffic. */
    public boolean isVpn(String ip) {
        if (detectorMethod == null || detectorInstance == null) return false;
        try {
            Object r = detectorMethod.invoke(detectorInstance, ip);
            // A null or non-Boolean result counts as not a VPN.
            return r instanceof Boolean && (Boolean) r;
        } catch (Exception ignored) {
            // Any failure inside the detector counts as not a VPN, so detector errors never block
            // a login.
            return false;
        }
    }
}
