// Stand-in for the Vulcan anticheat API (me.frep.vulcan.api.VulcanAPI): the enabled checks by name (e.g.
// "BadPacketsV"); the stand-in Vulcan plug-in puts its checks in the map.
package me.frep.vulcan.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.frep.vulcan.api.check.Check;

public class VulcanAPI
{
    private final Map<String, Check> enabledChecks = new ConcurrentHashMap<>();

    public Map<String, Check> getEnabledChecks()
    {
        return enabledChecks;
    }

    public static final class Factory
    {
        private static final VulcanAPI API = new VulcanAPI();

        private Factory()
        {
        }

        public static VulcanAPI getApi()
        {
            return API;
        }
    }
}
