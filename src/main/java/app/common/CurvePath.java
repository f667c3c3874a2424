package app.common;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * Path with the two shapes the graphs draw: a smooth curve through a row of points, and a
 * rectangle whose four corners each have their own radius.
 */
public class CurvePath extends Path {

    /**
     * Continues the path from start through every point with cubic curves. Each segment leaves
     * and enters horizontally, its control points controlMargin away along x in the direction of
     * travel, so the curve runs left to right or right to left alike. The path should already be
     * at start.
     */
    public void smoothCurveTo(PointF start, List<PointF> points, float controlMargin) {
        PointF prev = start;
        for (PointF p : points) {
            float margin = p.x >= prev.x ? controlMargin : -controlMargin;
            cubicTo(prev.x + margin, prev.y, p.x - margin, p.y, p.x, p.y);
            prev = p;
        }
    }

    /**
     * Closed rectangle with the corner radii given clockwise from the top left. A radius is
     * limited to half the rectangle's width and height; 0 leaves a sharp corner.
     */
    public static Path roundedPath(RectF rect, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        float max = Math.min(rect.width(), rect.height()) / 2f;
        float tl = Math.max(0f, Math.min(topLeft, max));
        float tr = Math.max(0f, Math.min(topRight, max));
        float br = Math.max(0f, Math.min(bottomRight, max));
        float bl = Math.max(0f, Math.min(bottomLeft, max));
        Path path = new Path();
        path.addRoundRect(rect, new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        return path;
    }
}
