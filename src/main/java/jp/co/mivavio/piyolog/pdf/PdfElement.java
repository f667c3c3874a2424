/*
 * Abstract base for paged PDF elements that holds a Context and a size. build starts a new page
 * through PdfDrawer.resetGraphicsState, raises the page counter, runs the onBuild hook and returns
 * the count. That count includes any extra advancePage calls made by onBuild.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.RectF;
import android.util.TypedValue;

import jp.co.mivavio.piyolog.R;

abstract public class PdfElement {

    private Context context;
    private PdfDrawer.TextSize size;
    public final RectF margin = new RectF(20.0f, 20.0f, 20.0f, 20.0f );
    public final float minHeight = 60.0f;

    private int pageNumber = 0;

    public PdfElement(Context c, PdfDrawer.TextSize size ) {
        this.context = c;
        this.size = size;
    }

    public Context getContext(){
        return this.context;
    }

    public PdfDrawer.TextSize getSize() { return this.size; }

    /**
     * Reads the pdfMainColor attribute from the context's theme and returns its raw data as a
     * colour.
     */
    public int getMainColor() {
        TypedValue color = new TypedValue();
        this.getContext().getTheme().resolveAttribute(R.attr.pdfMainColor, color, true);
        return color.data;
    }

    /**
     * Each call starts a fresh page in PdfDrawer and adds one to the page number returned by
     * build.
     */
    public void advancePage(){
        PdfDrawer.resetGraphicsState();
        pageNumber++;
    }

    //Optional override
    protected void onBuild(){

    }

    public int build(){
        advancePage();
        this.onBuild();
        return pageNumber;
    }
}
