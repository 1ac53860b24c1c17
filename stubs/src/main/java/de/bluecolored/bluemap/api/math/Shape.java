// Stand-in for the BlueMap API (de.bluecolored.bluemap.api.math.Shape): only what the plug-in calls.
package de.bluecolored.bluemap.api.math;

import java.util.Collection;
import java.util.List;

import com.flowpowered.math.vector.Vector2d;

/** A polygon of (x, z) points; prints as its points. */
public class Shape {

    private final List<Vector2d> points;

    public Shape(Collection<Vector2d> points) {
        this.points = List.copyOf(points);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        points.forEach(p -> text.append(" (").append(p.getX()).append(", ").append(p.getY()).append(')'));
        return text.substring(1);
    }
}
