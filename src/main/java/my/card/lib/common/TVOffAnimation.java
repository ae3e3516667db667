package my.card.lib.common;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 电视关机动画
 *
 */
public class TVOffAnimation extends Animation {

    /**
     * Set in initialize so the scaling pivot sits at the view's centre.
     */
    private int halfWidth;
    private int halfHeight;

    /* (non-Javadoc)
     * @see android.view.animation.Animation#initialize(int, int, int, int)
     * 初始化
     */
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        //设置动画时间
        setDuration(500);
        //结束动画,停留在动画结束的位置
        setFillAfter(true);
        //拿到视图的宽高的一半，确定从哪里开始缩放
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
        //设置插补器
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /* (non-Javadoc)
     * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
     */
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        //拿到转换后的矩阵Matrix
        Matrix matrix = t.getMatrix();

        // Up to 0.8 the height falls linearly to about 0.01 while width grows to 1.5 (1 + 0.8 ×
        // 10/16).
        if (interpolatedTime < 0.8) {
            //first stretch horizontally while collapsing vertically to a line
            matrix.preScale(1 + interpolatedTime * (10f / 16f), 1 - (interpolatedTime / 0.8f) + 0.01f, halfWidth, halfHeight);
        } else {
            //then shrink the line horizontally
            matrix.preScale((1 - interpolatedTime) * 7.5f, 0.01f, halfWidth, halfHeight);
        }
    }
}
