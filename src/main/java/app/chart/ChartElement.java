/*
 * Base for chart elements nested in a tree, where each element holds bounds relative to its
 * parent. draw renders the element itself through onDraw and then its children in insertion order,
 * so children paint over their parent. getOrigin sums bounds offsets up the weak parent chain, and
 * offsetPoint and offsetRect use it to turn local coordinates into absolute ones.
 */
package app.chart;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public abstract class ChartElement {
    private Context context; // 配置用のコンテキスト
    private RectF bounds = new RectF(); // 親Element内の領域
    private List children = new ArrayList<ChartElement>();
    /**
     * Held weakly so a child does not keep its parent alive; once the parent is collected, the
     * child acts as a root with origin (0, 0).
     */
    private WeakReference parent = null; //親のフレーム

    // コンストラクタ
    public ChartElement(Context ctxt, RectF rect) {
        // Stores the caller's RectF itself, so later changes to that object move or resize this
        // element.
        bounds = rect;
        context = ctxt;
    }

    // 子Elementの追加
    public void addChild(ChartElement element) {
        children.add(element);
        // This assignment links the child into the coordinate chain; adding one element to two
        // parents leaves only the last one as its parent.
        element.parent = new WeakReference<ChartElement>(this);
    }

    public PointF offsetPoint(PointF p) {
        PointF origin = getOrigin();
        PointF newPoint = new PointF(p.x + origin.x, p.y + origin.y);
        return newPoint;
    }

    public RectF offsetRect(RectF rect) {
        PointF origin = getOrigin();
        RectF newRect = new RectF(origin.x + rect.left, origin.y + rect.top,
                origin.x + rect.right, origin.y + rect.bottom);
        return newRect;
    }

    // 状態を更新
    public void draw() {
        // 自身を描画
        this.onDraw();

        // 子要素を描画
        for (Object element : children) {
            ((ChartElement)element).draw();
        }
    }

    // 個別描画
    protected void onDraw() {

    }

    // 座標系を保つメソッド
    public PointF getOrigin() {
        // 親がなければ原点は(0, 0)
        PointF origin = new PointF(0, 0);
        if ((parent != null) && (parent.get() != null)) {
            // 親の原点を得る
            origin = ((ChartElement)parent.get()).getOrigin();
        }
        // For example, a root at (10, 20) with a child at (5, 5) gives the child origin (15, 25),
        // and offsetPoint((1, 1)) then returns (16, 26).
        return new PointF(origin.x + bounds.left, origin.y + bounds.top);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public RectF getSize()
    {
        // Same size as bounds but anchored at (0, 0), which is the element's own coordinate space.
        return new RectF(0, 0, bounds.width(), bounds.height());
    }

    public Context getContext() {
        return context;
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getPdf2Color() {
        // Each color getter resolves a theme attribute, following references, and returns the raw
        // data field as the color int.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.pdf2Color, typedValue, true);
        return typedValue.data;
    }

    public int getPdfMainColor() {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.pdfMainColor, typedValue, true);
        return typedValue.data;
    }

    public int getPdf2TimeBarColor() {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.pdf2TimeBarColor, typedValue, true);
        return typedValue.data;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }
}
