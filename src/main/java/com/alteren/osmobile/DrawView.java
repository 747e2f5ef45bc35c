/*
 * Captures a handwritten signature on a white board and saves it as a JPEG. Touch events other
 * than ACTION_UP append points to a shared list and redraw. Each ACTION_UP records the current
 * point count in spaces, which marks where the next stroke begins. onDraw paints the white
 * background, then optionally an X icon and a baseline, then the strokes. save turns the
 * indicators off and writes the view's drawing cache to the app's documents folder.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Objeto para representar o quadro para assinar
 */
public class DrawView extends View implements View.OnTouchListener {

	private static final String TAG = "DrawView";
	
	/**
	 * Touch positions in arrival order, across all strokes.
	 */
	private List<Point> points = new ArrayList<Point>();
	/**
	 * Indexes into points where a new stroke starts. Each is stored at lift time as points.size(),
	 * which is the index of the next point added.
	 */
	private List<Integer> spaces = new ArrayList<Integer>();
	
	private Bitmap bitmapX;
	private Paint paintBlueLine;
	private Paint paintBlackLine;

	/**
	 * save clears this so the image holds only the strokes. No method in this class sets it back
	 * to true.
	 */
	private boolean drawIndicators = true;
	
	public DrawView(Context context) {
		super(context);
		
		configureDrawView(context);
	}
    
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        configureDrawView(context);
    }

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        configureDrawView(context);
    }

    
    /**
     * Shared by all three constructors. It routes touches to this view's own onTouch and loads the
     * icon and both paints once.
     */
    private void configureDrawView(Context context) {
    	setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		
		bitmapX = BitmapFactory.decodeResource(context.getResources(), R.drawable.x_icon);
		
		paintBlackLine = createPaintBlackLine();
        paintBlueLine = createPaintBlueLine();
    }
    
	@Override
	public void onDraw(Canvas canvas) {
		
		canvas.drawColor(0xFFFFFFFF);
		
		if (drawIndicators) {
			drawIndicators(canvas);
		}
		
		drawSignature(canvas);
	}


	private void drawIndicators(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();
		int bitmapHeight = bitmapX.getHeight();
		int bitmapWidth = bitmapX.getWidth();
		
		// The baseline sits one icon height above the bottom edge, and the icon is drawn one more
		// icon height higher. Its left offset is half its width, using integer division. For a
		// 400-high view and a 40x40 icon, the line runs at y=360 from x=60 to width-40, and the
		// icon's top-left is at (20, 320).
		float f = h - bitmapHeight;
		float space = bitmapWidth/2;
		
		canvas.drawBitmap(bitmapX, space, f - bitmapHeight, paintBlueLine);
		
		canvas.drawLine(bitmapWidth + space, f, w - bitmapWidth, f, paintBlackLine);
	}


	private void drawSignature(Canvas canvas) {
		Point previousPoint = null;
		int index = 0;
		
		for (Point point : points) {
			if (previousPoint == null || spaces.contains(index)) {
				canvas.drawCircle(point.x, point.y, 1, paintBlueLine);
			}
			else {
				canvas.drawLine(previousPoint.x, previousPoint.y, point.x, point.y, paintBlueLine);
			}

			previousPoint = point;
			index ++;
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every action other than ACTION_UP, including down and move, adds a point and redraws.
		// ACTION_UP only marks a stroke end.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			spaces.add(points.size());
		}
		else {
			Point point = new Point();
			point.x = event.getX();
			point.y = event.getY();
			points.add(point);
			
			invalidate();
		}
		
		// Returning true consumes the event so the rest of the gesture keeps arriving here.
		return true;
	}
	
	public void clear() {
		// New lists replace the old ones. The indicator flag is left as it is.
		points = new ArrayList<Point>();
		spaces = new ArrayList<Integer>();
		
		invalidate();
	}
	
	public void save() {
		drawJustSignature();
		
		Log.d(TAG, "Salvo");
		
		this.setDrawingCacheEnabled(true);
		
		Bitmap bm = this.getDrawingCache();
		
		try {
			File path = ApplicationContext.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
			// A fixed file name under the app-specific external documents folder, so each save
			// replaces the previous signature.
			File file = new File(path, "/os_last_assinatura.jpg");
			
			FileOutputStream ostream = new FileOutputStream(file);
			try {
	        // JPEG at quality 95. The finally closes the stream even if compression throws, and
	        // any exception is only logged, so callers get no failure signal.
	        bm.compress(Bitmap.CompressFormat.JPEG, 95, ostream);
			} finally {
				ostream.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "erro", e);
		}
	}


	private void drawJustSignature() {
		drawIndicators = false;
		
		invalidate();
	}

	private Paint createPaintBlueLine(){
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Strokes are 7 pixels wide, against 3 for the baseline.
        paint.setStrokeWidth(7);
        paint.setAntiAlias(true);
        return paint;
    }
	
	private Paint createPaintBlackLine(){
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        return paint;
    }
}
