/* Stand-in for the GIS host's catalog API: makes services for URLs. */
package net.jalvivia.udig.catalog;

import java.net.URL;
import java.util.List;

public interface IServiceFactory {
    /** The service for the URL (its fragment ignored); empty when nothing can serve it. */
    List<IService> acquire(URL url);
}
