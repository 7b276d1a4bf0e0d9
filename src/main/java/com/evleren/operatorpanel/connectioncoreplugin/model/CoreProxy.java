/*
 * Lazily builds one shared core that reads profile lines from a settings file and connects each
 * profile. The first getCore call reads the file and opens every socket on the caller's thread,
 * and later calls return the same instance. Profiles are kept by name in file order.
 */
package com.evleren.operatorpanel.connectioncoreplugin.model;

import com.evleren.operatorpanel.localextensionplugin.LocalExtensionLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one core of the panel: it reads the profiles from the settings file named by the system
 * property com.evleren.operatorpanel.profiles, one line "name=host:port" each, and connects them.
 */
public class CoreProxy {

	private static CoreProxy core = null;

	private final Map<String,Profile> profiles = new LinkedHashMap<String,Profile>();

	private CoreProxy()
	{
		String file = System.getProperty("com.evleren.operatorpanel.profiles", "profiles.properties");
		try {
			// Example: "office=pbxhost:4000" gives the name "office", the host "pbxhost" and the
			// port 4000.
			for (String line : Files.readAllLines(Paths.get(file))) {
				int equals = line.indexOf('='), colon = line.lastIndexOf(':');
				// Skips comment lines, lines without '=', and lines whose last ':' is missing or
				// comes before the '='.
				if (line.trim().startsWith("#") || equals < 0 || colon < equals)
					continue;
				Profile profile = new Profile(line.substring(0, equals).trim());
				// The profile is stored before it connects, so a profile whose connection fails
				// stays listed as DISCONNECTED.
				profiles.put(profile.getName(), profile);
				try {
					profile.connect(line.substring(equals + 1, colon).trim(), Integer.parseInt(line.substring(colon + 1).trim()));
				} catch (IOException e) {
					LocalExtensionLog.logError("Could not connect profile " + profile.getName() + ": " + e.getMessage());
				}
			}
		} catch (IOException e) {
			LocalExtensionLog.logError("Could not read the profiles file " + file + ": " + e.getMessage());
		}
	}

	public static synchronized CoreProxy getCore()
	{
		if (core == null)
			core = new CoreProxy();
		return core;
	}

	public Profile getProfile(String name)
	{
		return profiles.get(name);
	}

	public Collection<Profile> getProfiles()
	{
		return profiles.values();
	}
}
