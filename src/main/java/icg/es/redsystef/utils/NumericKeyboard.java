/*
 * Custom Android view that draws a 4×4 numeric keypad from bitmaps and reports taps as key label
 * strings. Sizes come from setSize, setButtonsSize and setFontSize; width, height and fontSize
 * start at 0 until these are called. onDraw walks the grid row by row, drawing each key's
 * background bitmap and then its label or icon, and the bottom-left key spans two columns.
 * onTouchEvent records the pressed cell on touch-down, which onDraw highlights. On touch-up it
 * sends that cell's label to the registered OnSoftKeyClickedListener and clears the selection.
 */
package icg.es.redsystef.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import icg.es.redsystef.R;

public class NumericKeyboard extends View {

    /**
     * Grid cell currently pressed, with x as the column and y as the row; (-1, -1) means none and
     * matches no cell in onDraw.
     */
    private Point selectedKey;
    private OnSoftKeyClickedListener onSoftKeyClickedListener;
    /**
     * Keyboard size in pixels, 0 until setSize; onMeasure always reports it.
     */
    private int width, height;
    /**
     * Cell size in pixels; itemWidthBig is the width of the double key and is kept at twice
     * itemWidth.
     */
    private int itemWidth, itemHeight, itemWidthBig;
    private int fontSize;
    private ShapeDrawable drawableRect;
    private Paint textPaint;
    private Bitmap keyBitmap, keySelectedBitmap, keyBitmapBig, keySelectedBitmapBig, keyDelete, keyIntro;
    /**
     * Reused by getKeybounds and getImageBounds so drawing allocates no Rect; each call overwrites
     * the previous result.
     */
    private Rect boundsRect;
    private Rect sourceRect;

    public NumericKeyboard(Context context, AttributeSet attrs) {

        super(context, attrs);

        selectedKey = new Point(-1, -1);
        onSoftKeyClickedListener = null;

        // Eight radii, x and y for each of the four corners, give the outline 6 px rounded
        // corners.
        float[] outerR = new float[]{6, 6, 6, 6, 6, 6, 6, 6};

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        rr.resize(width, height);
        drawableRect = new ShapeDrawable(rr);
        drawableRect.getPaint().setColor(0xff999999);
        drawableRect.getPaint().setStrokeWidth(0.5f);
        drawableRect.getPaint().setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
        // Resources.getFont exists only from API 26, so older devices keep the default typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Typeface segoeUIFont = getResources().getFont(R.font.sagoeui);
            textPaint.setTypeface(segoeUIFont);
        }

        Resources res = context.getResources();

        keyBitmap = BitmapFactory.decodeResource(res, R.drawable.numerickey);
        keyBitmapBig = BitmapFactory.decodeResource(res, R.drawable.numerickeybig);
        keySelectedBitmap = BitmapFactory.decodeResource(res, R.drawable.numerickey_pressed);
        keySelectedBitmapBig = BitmapFactory.decodeResource(res, R.drawable.numerickeybig_pressed);
        keyDelete = BitmapFactory.decodeResource(res, R.drawable.keydelete);
        keyIntro = BitmapFactory.decodeResource(res, R.drawable.keyintro);

        // Default cell size until setButtonsSize is called; the big key is two cells wide.
        itemWidth = 82;
        itemHeight = 73;
        itemWidthBig = 164;

        boundsRect = new Rect();
        sourceRect = new Rect();
    }

    public void setSize(int numericKeyboardWidth, int numericKeyboardHeight) {
        width = numericKeyboardWidth;
        height = numericKeyboardHeight;
        setMeasuredDimension(width, height);
    }

    public int getKeyboardWidth() {
        return width;
    }

    public int getKeyboardHeight() {
        return height;
    }

    public void setButtonsSize(int numericKeyboardItemWidth, int numericKeyboardItemHeight) {
        itemWidth = numericKeyboardItemWidth;
        itemHeight = numericKeyboardItemHeight;
        itemWidthBig = 2 * itemWidth;
    }

    public void setFontSize(int numericKeyboardFontSize) {
        fontSize = numericKeyboardFontSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the size given to setSize.
        setMeasuredDimension(width, height);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the view's layout space, so surrounding views do not move.
        setVisibility(INVISIBLE);
    }

    public void setVisible(boolean isVisible) {
        if (isVisible)
            show();
        else
            hide();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Bounds are set on every draw because width and height are still 0 when the constructor
        // builds the shape.
        drawableRect.setBounds(1, 1, width, height);
        drawableRect.draw(canvas);

        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++) {
                // The bottom-left cell is the double-width zero key; cell (1,3) lies under it and
                // is skipped.
                boolean isBig = (row == 3) && (col == 0);

                if ((row == 3) && (col == 1))
                    continue;

                // Cell origin with a small inset: with the default 82×73 cells, column 2, row 1
                // starts at (167, 77).
                int x = col * itemWidth + 3;
                int y = row * itemHeight + 4;

                if ((col == selectedKey.x) && (row == selectedKey.y)) {
                    if (isBig)
                        drawKey(canvas, x, y, KeyType.bigSelected);
                    else
                        drawKey(canvas, x, y, KeyType.smallSelected);
                } else {
                    if (isBig)
                        drawKey(canvas, x, y, KeyType.big);
                    else
                        drawKey(canvas, x, y, KeyType.small);
                }
                // textPaint is centre-aligned, so the margin is the key's horizontal centre: half
                // a cell, or one full cell for the double key. A pressed key shifts its label one
                // pixel right and down.
                int textMarginX = (isBig ? itemWidth : itemWidth / 2);
                int textMarginY = itemHeight - 19;
                if ((col == selectedKey.x) && (row == selectedKey.y)) {
                    textMarginX = (isBig ? itemWidth : itemWidth / 2) + 1;
                    textMarginY = itemHeight - 18;
                }

                String keyContent = getKeyContentFromPosition(col, row);
                if (keyContent != null) {
                    // Text size changes per key and stays set for later keys. '.' sets none and
                    // uses the size left by the preceding '0' key in row-major order.
                    switch (keyContent) {
                        case "x":
                            textPaint.setTextSize(fontSize - 4);
                            canvas.drawText(keyContent, x + textMarginX, y + textMarginY - 3, textPaint);
                            break;
                        case ".":
                            canvas.drawText(keyContent, x + textMarginX, y + textMarginY - 8, textPaint);
                            break;
                        case "-":
                            textPaint.setTextSize(fontSize + 10);
                            canvas.drawText(keyContent, x + textMarginX, y + textMarginY, textPaint);
                            break;
                        case "DEL":
                            // Icons are scaled into one cell. The INTRO icon takes its source
                            // rectangle from the size of the big key bitmap.
                            canvas.drawBitmap(keyDelete, getImageBounds(KeyType.small), getKeybounds(x, y, KeyType.small), null);
                            break;
                        case "INTRO":
                            canvas.drawBitmap(keyIntro, getImageBounds(KeyType.big), getKeybounds(x, y, KeyType.small), null);
                            break;
                        default:
                            textPaint.setTextSize(fontSize);
                            canvas.drawText(keyContent, x + textMarginX, y + textMarginY, textPaint);
                            break;
                    }
                }
            }
    }

    /**
     * Destination rectangle for a key at (x, y): two cells wide for big keys, one for small ones,
     * written into the shared boundsRect.
     */
    private Rect getKeybounds(int x, int y, KeyType key) {
        switch (key){
            case big:
            case bigSelected:
                boundsRect.set(x,y,x + itemWidthBig,y + itemHeight);
                break;
            case small:
            case smallSelected:
                boundsRect.set(x,y,x + itemWidth,y + itemHeight);
                break;
        }
        return boundsRect;
    }

    /**
     * Source rectangle covering the whole unpressed small or big key bitmap, written into the
     * shared sourceRect; pressed variants reuse the unpressed bitmap's size.
     */
    public Rect getImageBounds(KeyType key){
        switch (key){
            case big:
            case bigSelected:
                sourceRect.set(0,0, keyBitmapBig.getWidth(),keyBitmapBig.getHeight());
                break;
            case small:
            case smallSelected:
                sourceRect.set(0,0, keyBitmap.getWidth(),keyBitmap.getHeight());
                break;
        }
        return sourceRect;
    }

    /**
     * Picks the background bitmap for the key state and scales it from its full image into the
     * key's cell.
     */
    private void drawKey(Canvas canvas, int x, int y, KeyType key) {

        Rect dstRect = getKeybounds(x,y,key);

        Bitmap bitmap=null;
        switch (key){
            case big:
                bitmap=keyBitmapBig;
                break;
            case bigSelected:
                bitmap=keySelectedBitmapBig;
                break;
            case small:
                bitmap=keyBitmap;
                break;
            case smallSelected:
                bitmap=keySelectedBitmap;
                break;
        }

        canvas.drawBitmap(bitmap,getImageBounds(key),dstRect,null);
    }

    private enum KeyType {small,big,smallSelected,bigSelected};

    /**
     * Maps touch coordinates to a grid cell using an 8 px offset and integer truncation. With
     * 82×73 cells, a touch at (100, 160) gives column 1, row 2. The cast truncates toward zero, so
     * touches in the first 8 px still map to 0, and touches past the grid give indices above 3.
     */
    private Point getPositionFromCoordinates(float xt, float yt) {
        int col = (int) ((xt - 8) / itemWidth);
        int row = (int) ((yt - 8) / itemHeight);

        return new Point(col, row);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions such as ACTION_MOVE leave the selection unchanged but still trigger a
        // redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Point p = getPositionFromCoordinates(event.getX(), event.getY());
                selectedKey.x = p.x;
                selectedKey.y = p.y;
                // Remapping to column 0 lets onDraw highlight the double key, since cell (1,3) is
                // never drawn.
                if ((selectedKey.x == 1) && (selectedKey.y == 3)) //The big key covers columns 0 and 1 of the last row
                    selectedKey.x = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Sends the label of the cell pressed at touch-down, not where the finger lifted.
                // A cell outside the grid, or an up with no prior down, sends null.
                SendSoftKeyClicked(getKeyContentFromPosition(selectedKey.x, selectedKey.y));
                selectedKey.x = -1;
                selectedKey.y = -1;
                break;
        }

        // Redraws so the pressed highlight appears on touch-down and disappears on touch-up.
        invalidate();

        // Returning true claims the gesture, so the view also receives the following ACTION_UP.
        return true;
    }

    public void setOnSoftKeyClickedListener(OnSoftKeyClickedListener listener) {
        onSoftKeyClickedListener = listener;
    }

    /**
     * Notifies the listener if one is set; without one, taps are dropped.
     */
    private void SendSoftKeyClicked(String keyid) {
        if (onSoftKeyClickedListener != null)
            onSoftKeyClickedListener.onSoftKeyClicked(keyid);
    }

    /**
     * Returns the label for a cell: digits in calculator layout, '.', and the control labels
     * 'DEL', '-', 'x' and 'INTRO' in column 3. Both cells of the bottom-left key give '0'. A row
     * outside 0–3 matches no inner case and falls through the remaining column cases to the final
     * null, as does any column outside 0–3.
     */
    private String getKeyContentFromPosition(int col,int row){
        switch(col){
            case 0:
                switch(row){
                    case 0: return "7";
                    case 1: return "4";
                    case 2: return "1";
                    case 3: return "0";
                }
            case 1:
                switch(row){
                    case 0: return "8";
                    case 1: return "5";
                    case 2: return "2";
                    case 3: return "0";
                }
            case 2:
                switch(row){
                    case 0: return "9";
                    case 1: return "6";
                    case 2: return "3";
                    case 3: return ".";
                }
            case 3:
                switch(row){
                    case 0: return "DEL";
                    case 1: return "-";
                    case 2: return "x";
                    case 3: return "INTRO";
                }
        }
        return null;
    }
}
