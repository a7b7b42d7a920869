package net.jalvivia.flightline.georeferencer.ui.internal;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.jalvivia.flightline.editor.ui.Activator;
import net.jalvivia.udig.catalog.memory.ActiveMemoryDataStore;

import org.geotools.data.DataStore;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureType;
import org.geotools.feature.IllegalAttributeException;
import org.geotools.filter.AbstractFilterImpl;
import org.geotools.filter.Filter;
import org.geotools.filter.FilterVisitor;
import org.geotools.styling.SLD;

/**
 * A DataStore that reads knows how to construct Lines from Points read from
 * another datastore.
 * <p>
 * This just wraps an existing datastore for one schema.  Any newly created
 * types are put in the memory datastore that this extends, and are mixed
 * in with the lines generated from the managed non-line datastore(s)
 */
public class LineFakestore extends ActiveMemoryDataStore {

    /**
     * Line type name to the point type it is built from.
     */
    Map<String, String> pointLookup = new HashMap<String, String>();

    /**
     * Point type name to the datastore holding it.
     */
    Map<String, DataStore> dsLookup = new HashMap<String, DataStore>();

    /**
     * Line type name to the transaction used when reading its points.
     */
    Map<String, Transaction> transactionLookup = new HashMap<String, Transaction>();

    /**
     * A list of 5 potential colours to use for the lines
     */
    private static Color[] colours = { Color.RED, Color.MAGENTA, Color.CYAN, Color.YELLOW,
            Color.ORANGE };

    @Override
    public FeatureReader getFeatureReader( String typeName ) throws IOException {
        // A new reader re-reads and re-sorts the points each time, so lines always reflect the
        // current point data. A type never registered through newPointType is read from memory.
        if (!pointLookup.containsKey(typeName)) {
            return super.getFeatureReader(typeName);
        }
        return new PointToLineReader(typeName);
    }

    /**
     * state keeping so we know which point schema this line schema goes
     * with and in which datastore
     */
    public void newPointType( FeatureType lineFT, String pointTypename, DataStore ds ) {
        // Registering the same line or point type again replaces the earlier entry.
        pointLookup.put(lineFT.getTypeName(), pointTypename);
        dsLookup.put(pointTypename, ds);
    }

    private Transaction getTransaction( String lineTypeName ) {
        Transaction t = transactionLookup.get(lineTypeName);
        if (t == null) {
            // With no transaction set for the type, points are read with AUTO_COMMIT.
            return Transaction.AUTO_COMMIT;
        }
        return t;
    }

    private class PointToLineReader implements FeatureReader {
        private String lineTypeName;

        /**
         * The next feature to iterate over
         */
        private Feature nextLine;

        /**
         * The sorted array of point Features
         */
        private Feature[] features;

        /**
         * The index of the next point feature to read.
         */
        private int index = 0;

        public PointToLineReader( String lineTypeName ) {
            this.lineTypeName = lineTypeName;
            // get the points from the datastore
            String pointTypename = pointLookup.get(lineTypeName);
            try {

                // only points that have a point number
                Filter pointNumNotNull = new AbstractFilterImpl() {
                    // Points whose pnt_no is null or empty are left out of every line; pnt_no must
                    // be a String or the cast fails.
                    public boolean contains( Feature feature ) {
                        String pointNumber = (String) feature.getAttribute("pnt_no"); //$NON-NLS-1$
                        if (pointNumber == null || "".equals(pointNumber)) { //$NON-NLS-1$
                            return false;
                        }
                        return true;
                    }

                    public void accept( FilterVisitor visitor ) {
                        visitor.visit(this);
                    }
                };

                FeatureSource featureSource = dsLookup.get(pointTypename).getFeatureSource(
                        pointTypename);
                ((FeatureStore) featureSource).setTransaction(getTransaction(lineTypeName));
                // readNext joins only consecutive points with equal line_id, so points of one line
                // must sit next to each other in this array.
                features = Activator.getSortedFlightlines(featureSource, pointNumNotNull);
                // The first line is read ahead so hasNext is correct before the first call to
                // next.
                readNext();
            } catch( NoSuchElementException e ) {
                throw (RuntimeException) new RuntimeException().initCause(e);
            } catch( IOException e ) {
                throw (RuntimeException) new RuntimeException().initCause(e);
            } catch( IllegalAttributeException e ) {
                throw (RuntimeException) new RuntimeException().initCause(e);
            }
        }

        /**
         * Reads the next line feature from the buffer of points.  This advances the index
         * of the cursor as many features as the line consists of.
         * @throws IllegalAttributeException
         * @throws IOException
         * @throws NoSuchElementException 
         */
        private void readNext() throws NoSuchElementException, IOException,
                IllegalAttributeException {
            if (features == null || features.length == 0) {
                this.nextLine = null;
                return;
            }

            if( index == features.length ) {
                nextLine = null;
                return;
            }
            
            Feature start = features[index];
            index++;
            // line_id must be an Integer attribute.
            int lineID = ((Integer) start.getAttribute("line_id")).intValue(); //$NON-NLS-1$

            List<Feature> currentLineFeatures = new ArrayList<Feature>();
            currentLineFeatures.add(start);
            // Collects the run of equal line_id values. For line ids 3,3,7,7,7,9 this yields line
            // 3 with two points and line 7 with three; 9 is skipped.
            while( true ) {
                if( index == features.length ) {
                    // Only provisional; the run collected so far still becomes a line below when
                    // it has at least two points.
                    nextLine = null;
                    break;
                }
                Feature next = features[index];
                int nextLineID = ((Integer) next.getAttribute("line_id")).intValue(); //$NON-NLS-1$
                if (nextLineID == lineID) {
                    index++;
                    currentLineFeatures.add(next);
                    continue;
                } 
                // done
                break;
            }

            // A LineString needs at least two points. Each call consumes at least one point, so
            // the recursion ends at the array's end.
            if( currentLineFeatures.size() < 2 ) {
                // can't make a line out of this, skip it
                readNext();
                return;
            }

            nextLine = pointsToLines(lineID, currentLineFeatures);
        }

        private Feature pointsToLines( int lineID, List<Feature> pointFeatures )
                throws IllegalAttributeException, IOException {
            // Vertices keep the array order, so each line follows the sort order of its points.
            final Coordinate[] coords = new Coordinate[pointFeatures.size()];
            for( int i = 0; i < pointFeatures.size(); i++ ) {
                Point point = (Point) pointFeatures.get(i).getAttribute("the_geom"); //$NON-NLS-1$
                Coordinate coord = point.getCoordinate();
                coords[i] = coord;
            }
            GeometryFactory fact = new GeometryFactory();
            LineString line = fact.createLineString(coords);
            String hexColour = generateColour(lineID);
            // Order must match the line schema: geometry, line id, colour.
            Object[] attributes = { line, lineID, hexColour };
            return getSchema(lineTypeName).create(attributes);
        }

        public void close() throws IOException {
            // nothing to do here
        }

        public FeatureType getFeatureType() {
            try {
                return getSchema(lineTypeName);
            } catch (IOException e) {
                throw (RuntimeException) new RuntimeException().initCause(e);
            }
        }

        public boolean hasNext() throws IOException {
            if( nextLine != null ) {
                return true;
            }
            return false;
        }

        /**
         * Hands back the line read ahead and reads the following one at once.
         */
        public Feature next() throws IOException, IllegalAttributeException, NoSuchElementException {
            if( nextLine == null ) {
                throw new NoSuchElementException();
            }
            Feature retval = nextLine;
            readNext();
            return retval;
        }

    }

    private String generateColour( int lineID ) {
        int length = colours.length;
        // Colours repeat every five ids; line 7 gives 7 % 5 = 2, CYAN. Only non-negative ids give
        // an index inside the array.
        int index = lineID % length;
        Color colour = colours[index];
        return SLD.colorToHex(colour);
    }

    @Override
    public void setTransaction( String typeName, Transaction transaction ) throws IOException {
        // Only recorded; it applies to readers created after this call.
        transactionLookup.put(typeName, transaction);
    }

}
