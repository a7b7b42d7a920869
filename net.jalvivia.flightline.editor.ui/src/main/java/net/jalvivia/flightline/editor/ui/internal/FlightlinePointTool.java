/*
 * Point-creation tool whose only accept behaviour is a FlightLineWriteChangesBehaviour for Point
 * geometry, which adds the attribute-setting command when a point is written.
 */
package net.jalvivia.flightline.editor.ui.internal;

import com.vividsolutions.jts.geom.Point;

import java.util.List;

import net.jalvivia.udig.tools.edit.Behaviour;
import net.jalvivia.udig.tools.edit.impl.PointTool;

public class FlightlinePointTool extends PointTool {

	@Override
	protected void initAcceptBehaviours( List<Behaviour> acceptBehaviours ) {
		FlightLineWriteChangesBehaviour writeChanges = new FlightLineWriteChangesBehaviour(Point.class);
		acceptBehaviours.add(writeChanges);
	}

}
