/*
 * Draws a map marker's bitmap on a mapsforge canvas and can turn it by a bearing. The constructor
 * starts with rotation off. setBearing stores the angle and switches rotation on, so every later
 * draw rotates the underlying Android canvas about the marker's map position, draws, and restores
 * the canvas. Each draw holds the marker's monitor for its whole run.
 */
package de.obretra.eurobike.views;

import de.obretra.eurobike.util.SerializableLatLng;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A Marker which will handle rotation changes
 *
 */
public class RotatableMarker extends Marker {
		
	/**
	 * the bearing the marker is rotated by
	 */
	private float bearing;
	/**
	 * we only rotate if necessary
	 */
	private boolean usesRotation;
	
	public RotatableMarker(SerializableLatLng latLong, Bitmap bitmap, int offsetX, int offsetY) {
		// The serializable position is unwrapped into the mapsforge LatLong that Marker stores.
		super(latLong.getLocation(), bitmap, offsetX, offsetY);
		
		this.usesRotation = false;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		synchronized (this) {

			// Nothing is drawn without a position or a live bitmap.
			if (getLatLong() == null || getBitmap() == null || getBitmap().isDestroyed()) {
				return;
			}

			// With 256-pixel tiles at zoom 0 the world is 256 pixels wide, so longitude 0 maps to
			// pixelX 128.
			long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
			double pixelX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize);
			double pixelY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize);

			int halfBitmapWidth = getBitmap().getWidth() / 2;
			int halfBitmapHeight = getBitmap().getHeight() / 2;

			// The bitmap is centred on the point, then shifted by the offsets. For example, pixelX
			// 500, topLeft.x 300, width 40 and offset 0 give left 180.
			int left = (int) (pixelX - topLeftPoint.x - halfBitmapWidth + getHorizontalOffset());
			int top = (int) (pixelY - topLeftPoint.y - halfBitmapHeight + getVerticalOffset());

			int right = left + getBitmap().getWidth();
			int bottom = top + getBitmap().getHeight();

			Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
			Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());

			// Bitmaps lying wholly outside the visible canvas are skipped.
			if (!canvasRectangle.intersects(bitmapRectangle)) {
				return;
			}

			if (usesRotation) {

				// The pivot is the geographic point, not the bitmap centre, so with nonzero
				// offsets the bitmap swings around the point.
				android.graphics.Canvas canvasRef = AndroidGraphicFactory.getCanvas(canvas);

				//save the current transformation state
				canvasRef.save();

				//assign the rotation
				canvasRef.rotate(bearing,
						(float) (pixelX - topLeftPoint.x),
						(float) (pixelY - topLeftPoint.y));

				canvas.drawBitmap(getBitmap(), left, top);

				//restore to the previous transformation state
				canvasRef.restore();

				usesRotation = true;

			} else {

				canvas.drawBitmap(getBitmap(), left, top);

			}
		}
	}
	/**
	 * sets the bearing and enables rotation when drawing
	 * 
	 * @param bearing the rotation angle in degrees
	 */
	public void setBearing(float bearing) {

		// On the Android canvas, positive degrees turn clockwise.
		this.bearing = bearing;

		if (!usesRotation) {
			usesRotation = true;
		}
	}
}
