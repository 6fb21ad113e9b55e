package ui.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

/**
 * Draws gradient shadows for edges and rounded corners.
 */
public class ShadowRenderer
{
	private final Path path = new Path();
	private Paint transparentPaint = new Paint();
	private final Paint cornerPaint = new Paint();
	private final Paint edgeShadowPaint;
	private final Paint cornerShadowPaint;

	private int startColor;
	private int endColor;
	private int edgeColor;

	/**
	 * Passed with the shadow color to build the start and end colors; the edge color is built with
	 * 0.
	 */
	private static final int fromAlpha = 68;
	private static final int toAlpha = 20;

	/**
	 * Index 0 stays 0 and index 3 stays 1; indices 1 and 2 are overwritten on every drawCorner
	 * call.
	 */
	private static final float[] radialPositions = {0.0f, 0.0f, 0.5f, 1.0f};
	/**
	 * Shared by all instances and refilled on every draw call, so their contents only hold for the
	 * call that filled them.
	 */
	private static final int[] radialColors = new int[4];
	private static final float[] linearPositions = {0.0f, 0.5f, 1.0f};
	private static final int[] linearColors = new int[3];

	/**
	 * Initialises shadow with black color.
	 */
    public ShadowRenderer()
    {
		this(Color.BLACK);
    }

	/**
	 * Initialises shadow with given color and fixed alpha-from/to.
	 *
	 * The alpha component of {@code shadowColor} is ignored.
	 *
	 * @param shadowColor
	 *      The color for the shadow. Only the rgb
	 *      values are used.
	 */
    public ShadowRenderer(int shadowColor)
    {
		setShadowColor(shadowColor);

		transparentPaint.setColor(Color.TRANSPARENT);

		// Creates a paint object that will be used to draw the corner shadows.
		cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
		cornerShadowPaint.setStyle(Paint.Style.FILL);

		// Creates a paint object that will be used to draw the edge shadows.
		edgeShadowPaint = new Paint(cornerShadowPaint);
	}

	/**
	 * Draws the corner shadow on the given canvas.
	 *
	 * @param canvas The given canvas.
	 * @param matrix	Used to move canvas before drawing shadows.
	 * @param bounds    Region that should be directly under canvas.
	 * @param cornerRadius The corner radius.
	 * @param startAngle Specifies the start angle, in degrees, where the
	 *                   shadow will be drawn.
	 * @param sweepAngle	Specifies how large the shadow should be in degrees.
	 */
    public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds,
						   int cornerRadius, float startAngle, float sweepAngle)
    {
		// A negative sweep skips the arc path and clip, and uses the color order reversed from the
		// positive-sweep branch.
		boolean currentCorner = sweepAngle < 0f;

		Path arcPath = path;
		if (currentCorner)
		{
			radialColors[0] = 0;
			radialColors[1] = edgeColor;
			radialColors[2] = endColor;
			radialColors[3] = startColor;
		} else
		{
			arcPath.rewind();
			arcPath.moveTo(bounds.centerX(), bounds.centerY());
			arcPath.arcTo(bounds, startAngle, sweepAngle);
			arcPath.close();

			// Grows the caller's RectF by cornerRadius on every side; the caller's rect stays
			// changed after this method returns.
			bounds.inset(-cornerRadius, -cornerRadius);

			radialColors[0] = 0;
			radialColors[1] = startColor;
			radialColors[2] = endColor;
			radialColors[3] = edgeColor;
		}

		float radius = bounds.width() / 2.0f;
		// Returns before any shader is made; this also keeps the division below from dividing by
		// zero.
		if (radius <= 0f)
			return;

		// Example: width 40 gives radius 20; with cornerRadius 10, startPos is 0.5 and endPos is
		// 0.75.
		float startPos = 1 - cornerRadius / radius;
		float endPos = (1 - startPos) / 2 + startPos;

		// Sets the radial gradient shader to paint..
		radialPositions[1] = startPos;
		radialPositions[2] = endPos;
		cornerShadowPaint.setShader(new RadialGradient(
				bounds.centerX(), bounds.centerY(), radius,
				radialColors, radialPositions, Shader.TileMode.CLAMP));

		// Draws the corner shadow.
		canvas.save();
		canvas.concat(matrix);
		// Squashes the circular gradient to the rect's height-to-width ratio; width is above zero
		// here because of the radius check.
		canvas.scale(1, bounds.height() / bounds.width());

		if (!currentCorner)
		{
			// Clip path so we do not overdraw it.
			canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
			canvas.drawPath(arcPath, transparentPaint);
		}

		// Draw the corner
		canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerShadowPaint);
		// Undoes the matrix, scale and clip together.
		canvas.restore();
	}

	/**
	 * Draws the edge shadow on the given canvas.
	 *
	 * @param canvas The given canvas.
	 * @param matrix	Used to move canvas before drawing shadows.
	 * @param bounds    Region that should be directly under canvas.
	 * @param edgeSize The edge size.
	 */
    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int edgeSize)
    {
		// Bottom ends where it was and top moves up by edgeSize: top 10, bottom 20, edgeSize 5
		// gives top 5, bottom 20. Changes the caller's RectF.
		bounds.bottom += edgeSize;
		bounds.offset(0f, -edgeSize);

		// Top to bottom: edge color, then end color, then start color.
		linearColors[0] = edgeColor;
		linearColors[1] = endColor;
		linearColors[2] = startColor;

		// Creates a linear gradient shader for the edge shadow.
		edgeShadowPaint.setShader(new LinearGradient(
				bounds.left, bounds.top, bounds.left, bounds.bottom,
				linearColors, linearPositions, Shader.TileMode.CLAMP));

		// Draws the edge shadow.
		canvas.save();
		canvas.concat(matrix);

		canvas.drawRect(bounds, edgeShadowPaint);
		canvas.restore();
	}

    public Paint getCornerPaint()
	{
		return cornerPaint;
	}

    public void setShadowColor(int color)
	{
		this.startColor = x.a_2.d(color, fromAlpha);
		this.endColor = x.a_2.d(color, toAlpha);
		this.edgeColor = x.a_2.d(color, 0);

		cornerPaint.setColor(this.startColor);
	}
}
