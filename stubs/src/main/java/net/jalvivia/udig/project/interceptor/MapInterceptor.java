/* Stand-in for the GIS host's project API: code run on a map when it is opened. */
package net.jalvivia.udig.project.interceptor;

import net.jalvivia.udig.project.internal.Map;

public interface MapInterceptor {
    void run(Map map);
}
