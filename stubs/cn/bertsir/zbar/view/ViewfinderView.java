// Stand-in for the viewfinder of the zBarLibary fork the app uses (JitPack only): darkens the
// preview outside a centred square, draws its corners in the corner colour and the candidate
// points the decoder reports. setAreaSize(w, h) sets the area the square is centred in. Own code.
package cn.bertsir.zbar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.ArrayList;
import java.util.List;

import cn.bertsir.zbar.CameraPreview;

public class ViewfinderView extends View implements ResultPointCallback {

    private static final int MASK_COLOR = 0x60000000;
    private static final int MAX_POINTS = 20;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> points = new ArrayList<>();
    private CameraPreview cameraPreview;
    private int cornerColor = Color.GREEN;
    private int areaWidth;
    private int areaHeight;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraPreview(CameraPreview cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    public void setCornerColor(int color) {
        this.cornerColor = color;
        invalidate();
    }

    /** Size of the area (width, height in px) in which the scan square is centred. */
    public void setAreaSize(int width, int height) {
        if (width != areaWidth || height != areaHeight) {
            areaWidth = width;
            areaHeight = height;
            invalidate();
        }
    }

    /** The scan square, 60 % of the shorter side of the area, centred in it. */
    private Rect getFrame() {
        int w = areaWidth > 0 ? areaWidth : getWidth();
        int h = areaHeight > 0 ? areaHeight : getHeight();
        int side = Math.min(w, h) * 3 / 5;
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        synchronized (points) {
            points.add(point);
            if (points.size() > MAX_POINTS) {
                points.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFrame();
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(cornerColor);
        int len = Math.max(frame.width() / 8, 1);
        int thick = Math.max(frame.width() / 60, 3);
        canvas.drawRect(frame.left, frame.top, frame.left + len, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + len, paint);
        canvas.drawRect(frame.right - len, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + len, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + len, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - len, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - len, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - len, frame.right, frame.bottom, paint);

        synchronized (points) {
            if (!points.isEmpty() && cameraPreview != null && cameraPreview.getWidth() > 0) {
                for (ResultPoint p : points) {
                    // points are in frame coordinates; the preview is shown scaled to this view
                    canvas.drawCircle(p.getX() * width / Math.max(cameraPreview.getWidth(), 1),
                            p.getY() * height / Math.max(cameraPreview.getHeight(), 1), thick, paint);
                }
                points.clear();
            }
        }
    }
}
