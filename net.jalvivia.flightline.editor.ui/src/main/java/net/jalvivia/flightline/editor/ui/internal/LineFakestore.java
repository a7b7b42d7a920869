package net.jalvivia.flightline.editor.ui.internal;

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

import net.jalvivia.flightline.editor.ui.FlightlineEditorPlugin;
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
 * Synthesizes a line type that's backed by points.
 */
public class LineFakestore extends ActiveMemoryDataStore {
	/** Map from inferred line type to recorded point type. */
	Map<String,String> pointLookup = new HashMap<String, String>();
	/**
	 * Keyed by point type name. A line type reaches its store through pointLookup first.
	 */
	Map<String,DataStore> dsLookup = new HashMap<String, DataStore>();
	/**
	 * Keyed by line type name. A type with no entry here reads under AUTO_COMMIT.
	 */
	Map<String,Transaction> transactionLookup = new HashMap<String, Transaction>();
	/** Array of colours to spin through. */
	private static Color[] colours = new Color[] {Color.RED,
		Color.MAGENTA, Color.CYAN, Color.YELLOW, Color.ORANGE};

	/**
	 * we compose the reader on the fly.
	 */
    public FeatureReader getFeatureReader( String typeName) throws IOException {
    	// Each call builds a new reader, which queries and sorts all the point features up front.
    	// A type never registered through newPointType is read from memory.
    	if (!pointLookup.containsKey(typeName))
    		return super.getFeatureReader(typeName);
    	return new PointToLineReader(typeName);
    }

	/**
	 * Registers the point type and datastore backing the given line type.
	 * @param lineFT
	 * @param ds
	 */
	public void newPointType(FeatureType lineFT, String pointTypename, DataStore ds) {
		// Registering the same line type again replaces its point type.
		pointLookup.put(lineFT.getTypeName(), pointTypename);
		dsLookup.put(pointTypename, ds);
	}

	/**
	 * Returns the current point transaction state.
	 * @param lineTypeName the inferred line type name to find the transaction for
	 * @return the transaction this line type is attached to
	 */
	private Transaction getTransaction(String lineTypeName) {
		Transaction t = transactionLookup.get(lineTypeName);
		if (t == null) {
			return Transaction.AUTO_COMMIT;
		}
		return t;
	}

	/** Makes a fake line feature type via the readers. */
	private class PointToLineReader implements FeatureReader {
		/** The type of the lines being strung together */
		private String lineTypeName;

		/** The next assembled line, or null when there are no more lines. */
		private Feature nextLine;

		/** Pre-sorted array of feature points indexed by inferred line id */
		private Feature[] features;
		/** Current index */
		private int index = 0;

		public PointToLineReader(String lineTypeName) { 
			FlightlineEditorPlugin.debug("LineFakestore:PointToLineReader starting up.");
			this.lineTypeName = lineTypeName;
			// Get the point features, sorted into flightlines.
			String pointTypename = pointLookup.get(lineTypeName);
			try {
				// Leaves out interpolated points (intrpltd == 1) and points with a null or empty
				// pnt_no. The casts need intrpltd to be an Integer and pnt_no a String.
				Filter pointNumNotNull = new AbstractFilterImpl() {

					public boolean contains(Feature feature) {
						Integer interpolated = (Integer) feature.getAttribute("intrpltd");
						if (interpolated != null && interpolated.intValue() == 1)
							return false;
						String pointNumber = (String) feature.getAttribute("pnt_no");
						if (pointNumber == null || "".equals(pointNumber))
							return false;
						return true;
					}

					public void accept(FilterVisitor visitor) {
						visitor.visit(this);
					}
				};
				// newPointType must already have been called for this line type. The source must
				// also be a FeatureStore, or the cast on the next line fails.
				FeatureSource featureSource = dsLookup.get(pointTypename).getFeatureSource(pointTypename);
				((FeatureStore) featureSource).setTransaction(getTransaction(lineTypeName));
				// readNext groups only consecutive runs of the same line_id. If a line_id shows up
				// in two separate runs, it becomes two lines.
				features = FlightlineEditorPlugin.getSortedFlightlines(featureSource, pointNumNotNull);
				// Reads one line ahead so that hasNext() is correct before the first next().
				readNext();
			} catch (NoSuchElementException e) {
				throw (RuntimeException) new RuntimeException().initCause(e);
			} catch (IOException e) {
				throw (RuntimeException) new RuntimeException().initCause(e);				
			} catch (IllegalAttributeException e) {
				throw (RuntimeException) new RuntimeException().initCause(e);				
			}
		}

		/**
		 * Reads the next feature until we run out of points.
		 * @throws IllegalAttributeException 
		 * @throws NoSuchElementException 
		 * @throws IOException 
		 */
		private void readNext() throws NoSuchElementException, IOException, IllegalAttributeException {
			// A null or empty point array gives no lines.
			if (features == null || features.length == 0) {
				FlightlineEditorPlugin.debug("[LineFakestoreReader ID:none] Features are empty");
				nextLine = null;
				return;
			}
			if (index == features.length) {
				FlightlineEditorPlugin.debug("[LineFakestoreReader ID:none] End of features");
				nextLine = null;
				return;
			}
			Feature start = features[index];
			++index;
			// line_id must be a non-null Integer on every point.
			int lineID = ((Integer) start.getAttribute("line_id")).intValue();
			List<Feature> currentLineFeatures = new ArrayList<Feature>();
			currentLineFeatures.add(start);
			// advance to start of next line
			while (true) {
				if (index == features.length) {
					nextLine = null; // we're done with the set.
					break;
				}
				Feature next = features[index];
				int nextLineID = ((Integer) next.getAttribute("line_id")).intValue();
				if (nextLineID != lineID)
					break;
				// keep grinding through points.
				++index;
				currentLineFeatures.add(next);
			}
			// A single point cannot form a LineString, so that run is skipped and the search goes
			// on. For example, line_ids [1,2,2,3] give just one line, for id 2, with two points.
			// Recursion depth grows with each single-point run in a row.
			if (currentLineFeatures.size() < 2) {
				FlightlineEditorPlugin.debug("[LineFakestoreReader ID:" + lineID + "] Line consists of a single point. Skipping.");
				readNext();
				return;
			}
			nextLine = pointsToLines(lineID, currentLineFeatures);
			FlightlineEditorPlugin.debug("[LineFakestoreReader ID:" + lineID + "] Returning completed line.");
		}

		/**
		 * Synthesizes the line string out of a list of points and returns them as a
		 * new linestring blob.
		 * @param lineID
		 * @param pointFeatures list of point features to combine 
		 */
		private Feature pointsToLines(int lineID, List<Feature> pointFeatures) throws IllegalAttributeException, IOException {
			// Coordinates follow the sorted feature order. the_geom must be a Point.
			Coordinate[] coords = new Coordinate[pointFeatures.size()];
			for (int i = 0; i < pointFeatures.size(); ++i) {
				Point point = (Point) pointFeatures.get(i).getAttribute("the_geom");
				Coordinate coord = point.getCoordinate();
				coords[i] = coord;
			}
			LineString line = new GeometryFactory().createLineString(coords);
			String hexColour = generateColour(lineID);
			// The order must match the line schema: geometry, line id, colour.
			Object[] attributes = new Object[] {line, Integer.valueOf(lineID), hexColour};
			return getSchema(lineTypeName).create(attributes);
		}

		public void close() throws IOException {
			// no op			
		}

		public FeatureType getFeatureType() {
			try {
				return getSchema(lineTypeName);
			} catch (IOException e) {
				throw (RuntimeException) new RuntimeException().initCause(e);				
			}
		}

		public boolean hasNext() throws IOException {
			if (nextLine != null) { 
				return true;
			}
			return false;
		}

		/**
		 * Returns the line already read, then reads ahead to the next one.
		 */
		public Feature next() throws IOException, IllegalAttributeException, NoSuchElementException {
			if (nextLine == null)
				throw new NoSuchElementException();
			Feature retval = nextLine;
			readNext();
			return retval;
		}
	}

	/**
	 * Generates a colour for the line with the ID given. Consistent over time, so we can
	 * interpret the data. Very shrug.
	 * @param lineID
	 * @return the colour as a hex string
	 */
	private String generateColour(int lineID) {
		int length = colours.length;
		// Same id, same colour. For example, lineID 7 gives 7 % 5 = 2, which is CYAN.
		int index = lineID % length;
		Color colour = colours[index];
		return SLD.colorToHex(colour);
	}

	/**
	 * Sets the transaction on the linestring being feaked into existence.
	 */
	public void setTransaction(String typeName, Transaction transaction) throws IOException {
		// The constructor reads the transaction once, so only readers created after this call use
		// the new one.
		transactionLookup.put(typeName, transaction);
	}
}
