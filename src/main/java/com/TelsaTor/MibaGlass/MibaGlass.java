/*
 * Draws a refracting glass panel behind this card's children. Each frame it records a background
 * into one RenderNode, where it is colour-filtered and blurred. The background is a sibling view,
 * picked automatically from the previous sibling when none is set, or a bitmap. A second node runs
 * an AGSL shader over that content, shifting samples near the rounded edge, then tinting,
 * highlighting and shading them. The view outline is clipped to a smooth-corner path of cubic
 * Béziers and arcs, and the same per-corner radii, capped at half the shorter side, define the
 * shader's signed-distance shape. Setters store values and invalidate, and drawGlass pushes every
 * value to the shader just before the children draw.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.cardview.widget.CardView;

/**
 * 基于 RuntimeShader (AGSL) 的液态玻璃折射控件。
 *
 * <h3>效果说明</h3>
 * 在距边缘 {@code refractionHeight} 的范围内，像素偏移量随距边缘的深度增加而平滑递减。
 * {@code refractionHeight} 控制液态形变效果延伸的深度，
 * {@code refractionAmount} 控制最大折射偏移量（像素）。
 *
 * <h3>圆角</h3>
 * 通过 {@link #setGlassRound(float)} / {@link #setGlassRoundDp(float)}
 * 或 {@link #setCornerRadii(float, float, float, float)} 分别设置四个角的圆角。
 * 该角半径同时用于：
 * <ol>
 *   <li>使用三次贝塞尔路径剪裁视图轮廓（保证 View 和 RenderEffect 内容都被剪裁）；</li>
 *   <li>传递给 AGSL Shader 用于边缘检测与折射计算。</li>
 * </ol>
 *
 * <h3>色彩校正 / 调色板</h3>
 * <ul>
 *   <li>{@link #setColorSaturation(float)} — 饱和度</li>
 *   <li>{@link #setColorContrast(float)} — 对比度</li>
 *   <li>{@link #setColorBrightness(float)} — 亮度</li>
 *   <li>{@link #setColorAlpha(float)} — 内容层透明度</li>
 * </ul>
 *
 * <h3>高光效果</h3>
 * 支持内置样式：无、默认（双向）、环境光（仅朝光源一侧）。可设置光照方向。
 *
 * <h3>背景内容</h3>
 * 可以通过 {@link #setTargetContentView(View)} 把 View 作为折射背景，
 * 或者通过 {@link #setGlassBitmap(Bitmap)} 使用自定义图片。
 *
 * <p>折射效果需要 Android 13 (API 33) 或更高版本。</p>
 */
public class MibaGlass extends CardView {

    // ============================================================================
    // ---- G2 连续性圆角数学引擎 ----
    // ============================================================================

    /**
     * 描述平滑圆角形状轮廓的参数
     * （圆角矩形 vs 胶囊形状）。
     */
    private static class Profile {
        /**
         * These two profiles are the end points between which buildSmoothPath blends each corner.
         * A corner with plenty of spare side length uses ROUNDED_RECTANGLE. A corner whose half
         * side equals its radius uses CAPSULE. CAPSULE's zero arc fraction and unit scales make
         * its corners two Béziers with no arc between them, built by the closed-form branch of
         * createBaseBezier.
         */
        static final Profile ROUNDED_RECTANGLE = new Profile(0.5286651, 0.5555555555555556, 1.0732051, 1.0732051);
        static final Profile CAPSULE = new Profile(0.396498825, 0.0, 1.0, 1.0);
        /**
         * extendedFraction sets how far, in radii, a curve reaches past the tangent point along
         * each edge. arcFraction is the share of the 90° corner covered by a true arc. When both
         * scales equal 1, createBaseBezier takes its closed-form path.
         */
        final double extendedFraction, arcFraction, bezierCurvatureScale, arcCurvatureScale;

        Profile(double extendedFraction, double arcFraction, double bezierCurvatureScale,
                double arcCurvatureScale) {
            this.extendedFraction = extendedFraction;
            this.arcFraction = arcFraction;
            this.bezierCurvatureScale = bezierCurvatureScale;
            this.arcCurvatureScale = arcCurvatureScale;
        }
    }

    /** 用于构建平滑角路径的简单二维点。 */
    private static class Point {
        /**
         * Immutable: add, sub and mul each return a new Point, so points passed into the Bézier
         * math are never changed by it.
         */
        final double x, y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        Point add(Point p) {
            return new Point(x + p.x, y + p.y);
        }

        Point sub(Point p) {
            return new Point(x - p.x, y - p.y);
        }

        Point mul(double s) {
            return new Point(x * s, y * s);
        }
    }

    /** 三次贝塞尔曲线由四个点 p0–p3 定义。 */
    private static class CubicBezier {
        /**
         * The path code reads these points in a local frame with the edge along x and the corner
         * circle above it. It then mirrors or rotates them into pixels per corner.
         */
        final Point p0, p1, p2, p3;

        CubicBezier(Point p0, Point p1, Point p2, Point p3) {
            this.p0 = p0;
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
        }
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Linear blend: t = 0 gives a and t = 1 gives b. With a = 0.396498825, b = 0.5286651 and t =
     * 0.5, the result is about 0.4626.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * 构建起点曲率为零、与终点 G2 连续的三次贝塞尔；
     * 控制点偏移的各分量截断为非负。
     */
    private static CubicBezier generateG2ContinuousBezierWithZeroStartCurvature(
            Point p3, Point roughP2, Point u1, Point u4, double cs) {
        // det is the 2D cross product of the start direction u1 and the end direction u4. From
        // createBaseBezier, u1 = (1, 0) and u4 = (cos α, sin α), so det = sin α, which stays
        // positive for the 20°–45° range of α that buildSmoothPath produces.
        double det = u1.x * u4.y - u1.y * u4.x;
        // (dx, dy) runs from the start point to the end point. k is the negated cross product of
        // u1 with that vector, the end's signed offset from the start tangent line when u1 is a
        // unit vector.
        double dx = roughP2.x - p3.x, dy = roughP2.y - p3.y;
        double k = -dy * u1.x + dx * u1.y;

        // ca and cb are the control-arm lengths along u1 at the start and along u4 at the end.
        // Only the start arm depends on the curvature scale cs, through the k²/det³ term.
        double ca = -(dy * u4.x - dx * u4.y) / det - 1.5 * cs * k * k / (det * det * det);
        double cb = -k / det;

        double cx2 = ca * u1.x, cy2 = ca * u1.y;
        // Each component of the start offset is clamped at zero. With u1 = (1, 0) the y part is 0,
        // so tp2 stays on the edge line y = 0.
        Point tp2 = p3.add(new Point(Math.max(0, cx2), Math.max(0, cy2)));

        double cx3 = cb * u4.x, cy3 = cb * u4.y;
        // The end control point steps back from the end along u4 by cb, again clamped per
        // component, so for cb ≥ 0 the curve arrives along (cos α, sin α).
        Point tp3 = roughP2.sub(new Point(Math.max(0, cx3), Math.max(0, cy3)));

        // The start goes in as p0 and the end as p3, the same order as the closed-form branch, so
        // callers map both kinds alike.
        return new CubicBezier(p3, tp2, tp3, roughP2);
    }

    /**
     * 为平滑角构造基础贝塞尔（以角半径为单位）。
     * 起点为 (−r, 0)；简单情形下终点为 (sin α, 1−cos α)。
     */
    private static CubicBezier createBaseBezier(double r, double af, double bcs, double acs) {
        // α is half of the 90° left after the arc takes its share af. With af = 0.5556 the arc
        // covers 50° and each Bézier 20°. With af = 0 (capsule) α = 45° and the two Béziers meet
        // at the corner's midpoint.
        double alpha = (Math.PI / 2.0 - Math.PI / 2.0 * af) * 0.5;
        double sinA = Math.sin(alpha), cosA = Math.cos(alpha);

        // With both scales at 1 the curve is built against a unit circle centred at (0, 1) that
        // touches the edge at the origin. p0, p1 and p2 all lie on y = 0, so the curve leaves the
        // straight edge without a kink. tan equals tan(α/2), which places p2 where the circle's
        // tangent at p3 meets the edge, so the curve ends tangent to the circle.
        if (bcs == 1.0 && acs == 1.0) {
            double tan = sinA / (1.0 + cosA);
            return new CubicBezier(
                    new Point(-r, 0),
                    new Point((1.0 - 1.5 / (1.0 + cosA)) * tan, 0),
                    new Point(tan, 0),
                    new Point(sinA, 1.0 - cosA));
        } else {
            // 终点位于按 1/acs 缩放、中心沿对角线偏移后的圆弧上
            double s = 1.0 / acs;
            double diag = 1.0 / Math.sqrt(2.0);
            // The shrunken circle's centre moves from (0, 1) by (1 − s)/√2 along (1, −1), and its
            // radius becomes s. This keeps the circle's 45° point where it was, matching what
            // arcToWithScaledRadius does to the arc. With acs = 1.0732051, s ≈ 0.9318.
            Point bp1 = new Point(diag * (1.0 - s), 1.0 - diag * (1.0 - s))
                    .add(new Point(sinA, -cosA).mul(s));

            // Start tangent is the edge direction (1, 0); the end tangent is the unscaled circle's
            // tangent at angle α.
            return generateG2ContinuousBezierWithZeroStartCurvature(
                    new Point(-r, 0), bp1,
                    new Point(1, 0),
                    new Point(cosA, sinA),
                    bcs);
        }
    }

    /** 追加一段圆弧，半径按比例缩放，圆心沿弧中点方向外移。 */
    private static void arcToWithScaledRadius(Path path, Point center, double radius,
                                              double radiusRatio, double startAngle, double sweepAngle) {
        // A zero sweep, as in a capsule-profile corner where af = 0, adds nothing, and that
        // corner's two Béziers join directly.
        if (sweepAngle <= 1e-6) return;
        double mid = startAngle + sweepAngle * 0.5;
        // The centre moves outward along the arc's bisector by radius·(1 − ratio) while the radius
        // shrinks to radius·ratio, so the arc's midpoint stays on the original circle. With radius
        // 24 and ratio 0.9318, the centre moves about 1.64 px and the arc radius is about 22.36
        // px.
        Point o = center.add(new Point(Math.cos(mid), Math.sin(mid)).mul(radius * (1.0 - radiusRatio)));
        double ar = radius * radiusRatio;
        // forceMoveTo is false, so Path.arcTo adds a line from the current point to the arc start
        // if they differ, keeping the contour connected.
        path.arcTo(
                (float) (o.x - ar), (float) (o.y - ar),
                (float) (o.x + ar), (float) (o.y + ar),
                (float) Math.toDegrees(startAngle),
                (float) Math.toDegrees(sweepAngle), false);
    }

    /**
     * 在任意尺寸下构建带有平滑圆角的闭合 {@link Path}。
     */
    private static Path buildSmoothPath(float w, float h, float r) {
        // Shortcut for one radius on all corners, with no inset.
        return buildSmoothPath(w, h, r, r, r, r, 0);
    }

    /** 带有独立角半径的重载：TL、TR、BR、BL。 */
    private static Path buildSmoothPath(float w, float h, float rTL_in, float rTR_in,
                                        float rBR_in, float rBL_in, float inset) {
        Path path = new Path();
        // The shape is built in a dw × dh box at the origin and shifted by inset at the end, so an
        // inset shrinks it by 2·inset on each axis.
        double dw = w - 2 * inset, dh = h - 2 * inset;
        // A box with no area yields an empty path rather than a shape with inverted sides.
        if (dw <= 0 || dh <= 0) return path;

        // 角半径的上限为较短边的一半
        // 以保持左右两侧或上下两侧不重叠。
        double cap = Math.min(dw, dh) * 0.5;
        // Negative radii become 0 and large ones are capped. A 200 × 48 box with radius 40 caps
        // every corner at 24, so the short ends become fully round.
        double rTL = Math.min(Math.max(0, rTL_in), cap);
        double rTR = Math.min(Math.max(0, rTR_in), cap);
        double rBR = Math.min(Math.max(0, rBR_in), cap);
        double rBL = Math.min(Math.max(0, rBL_in), cap);

        // ---- 阶段 1：各角的尺寸传递 ----
        double halfW = dw * 0.5, halfH = dh * 0.5;
        Profile rr = Profile.ROUNDED_RECTANGLE, capsule = Profile.CAPSULE;

        // TL
        double rawH_TL = rTL > 0 ? clamp01((halfH / rTL - 1.0) / rr.extendedFraction) : 0.0;
        // Each raw factor measures the spare room on one side: (half side / radius − 1) /
        // extendedFraction, clamped to [0, 1]. With 24 px radii, a 48 px height gives 0 (capsule)
        // and 60 px gives (30/24 − 1)/0.5286651 ≈ 0.473. 200 px exceeds 1 and clamps. A zero
        // radius gives 0 and is drawn as a sharp corner below.
        double rawW_TL = rTL > 0 ? clamp01((halfW / rTL - 1.0) / rr.extendedFraction) : 0.0;
        // TR
        double rawW_TR = rTR > 0 ? clamp01((halfW / rTR - 1.0) / rr.extendedFraction) : 0.0;
        double rawH_TR = rTR > 0 ? clamp01((halfH / rTR - 1.0) / rr.extendedFraction) : 0.0;
        // BR
        double rawH_BR = rBR > 0 ? clamp01((halfH / rBR - 1.0) / rr.extendedFraction) : 0.0;
        double rawW_BR = rBR > 0 ? clamp01((halfW / rBR - 1.0) / rr.extendedFraction) : 0.0;
        // BL
        double rawW_BL = rBL > 0 ? clamp01((halfW / rBL - 1.0) / rr.extendedFraction) : 0.0;
        double rawH_BL = rBL > 0 ? clamp01((halfH / rBL - 1.0) / rr.extendedFraction) : 0.0;

        // 每角的扩张深度 t
        double tTL = Math.min(rawH_TL, rawW_TL);
        // Each corner's t is the smaller of its two factors, so the tighter side decides how far
        // that corner moves from capsule toward rounded rectangle.
        double tTR = Math.min(rawW_TR, rawH_TR);
        double tBR = Math.min(rawH_BR, rawW_BR);
        double tBL = Math.min(rawW_BL, rawH_BL);

        // 使用相同的每角 t 在胶囊与圆形之间混合参数
        double efTL = lerp(capsule.extendedFraction, rr.extendedFraction, tTL);
        // ef grows from about 0.3965 to 0.5287 as t goes from 0 to 1. It is then scaled per side
        // below.
        double efTR = lerp(capsule.extendedFraction, rr.extendedFraction, tTR);
        double efBR = lerp(capsule.extendedFraction, rr.extendedFraction, tBR);
        double efBL = lerp(capsule.extendedFraction, rr.extendedFraction, tBL);

        // ---- 阶段 2：贝塞尔点调整（逐角 + 逐侧边）----
        //
        // 每个角有两个贝塞尔曲线（各对应一条侧边）。
        // 拉伸系数使用每角共享的 t，
        // 曲率缩放使用各侧边自身的值。
        //
        // 此处的 corner* 为以角半径为单位的沿边扩张量。

        double cornerTL_H = efTL * rawH_TL;   // 垂直（左侧），对应 rawH_TL
        // Each extension is ef times that side's own raw factor, so a side with no spare room gets
        // no extension even if the other side has some. With raw 1 and ef 0.5287, a 24 px radius
        // reaches about 12.7 px past the tangent point.
        double cornerTL_W = efTL * rawW_TL;   // 水平（上方），对应 rawW_TL
        double cornerTR_W = efTR * rawW_TR;   // 水平（上方），对应 rawW_TR
        double cornerTR_H = efTR * rawH_TR;   // 垂直（右侧），对应 rawH_TR
        double cornerBR_H = efBR * rawH_BR;   // 垂直（右侧），对应 rawH_BR
        double cornerBR_W = efBR * rawW_BR;   // 水平（下方），对应 rawW_BR
        double cornerBL_W = efBL * rawW_BL;   // 水平（下方），对应 rawW_BL
        double cornerBL_H = efBL * rawH_BL;   // 垂直（左侧），对应 rawH_BL

        // 各边上曲线起止点的偏移（像素，负值）
        double start1TL = -rTL * cornerTL_H, end1TL = -rTL * cornerTL_W;
        // These are the extensions in pixels, negated. A corner's first Bézier starts |start1|
        // beyond the radius along its first edge, and its last one ends |end1| beyond it along the
        // second edge.
        double start1TR = -rTR * cornerTR_W, end1TR = -rTR * cornerTR_H;
        double start1BR = -rBR * cornerBR_H, end1BR = -rBR * cornerBR_W;
        double start1BL = -rBL * cornerBL_W, end1BL = -rBL * cornerBL_H;

        // 按侧边计算的曲率缩放
        // 每个角：一个控制第一段曲线，一个控制第二段曲线。
        double bcs1TL = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawH_TL); // 左侧
        // Curvature scales use each side's raw factor rather than the shared t, so on a non-square
        // view the two Béziers of one corner can differ.
        double bcs2TL = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawW_TL); // 上方
        double bcs1TR = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawW_TR); // 上方（第一条弧）
        double bcs2TR = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawH_TR); // 右侧
        double bcs1BR = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawH_BR); // 右侧（第一条弧）
        double bcs2BR = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawW_BR); // 下方
        double bcs1BL = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawW_BL); // 下方（第一条弧）
        double bcs2BL = lerp(capsule.bezierCurvatureScale, rr.bezierCurvatureScale, rawH_BL); // 左侧

        // 每个角中间圆弧所占 π/2 的比例及圆弧曲率缩放。
        //
        // Android 的 Path.arcTo(startAngle, sweepAngle) 在像素坐标（右 = 0°、下 = 90°）中使用角度；>0 的扫描为顺时针。
        double afTL = lerp(capsule.arcFraction, rr.arcFraction, tTL);
        // The arc share grows with t, from 0 (capsule, no arc) up to 0.5556 of 90°, which is 50°
        // for a full rounded-rectangle corner.
        double afTR = lerp(capsule.arcFraction, rr.arcFraction, tTR);
        double afBR = lerp(capsule.arcFraction, rr.arcFraction, tBR);
        double afBL = lerp(capsule.arcFraction, rr.arcFraction, tBL);

        // arcRatio runs from 1 at t = 0 to 1.0732051 at t = 1. Its inverse shrinks the real arc
        // here and the reference circle in createBaseBezier by the same amount, so the Bézier ends
        // meet the arc.
        double arcRatio_TL = 1.0 + (rr.arcCurvatureScale - 1.0) * tTL;
        double arcRatio_TR = 1.0 + (rr.arcCurvatureScale - 1.0) * tTR;
        double arcRatio_BR = 1.0 + (rr.arcCurvatureScale - 1.0) * tBR;
        double arcRatio_BL = 1.0 + (rr.arcCurvatureScale - 1.0) * tBL;

        // ====================================================================
        // 第 3 步：构建平滑矩形
        // ====================================================================

        // 每角两侧的贝塞尔。
        CubicBezier tlBezL = createBaseBezier(cornerTL_H, afTL, bcs1TL, arcRatio_TL);
        // Both Béziers of a corner are built in the same local frame; the drawing code mirrors one
        // of them across the corner's diagonal.
        CubicBezier tlBezT = createBaseBezier(cornerTL_W, afTL, bcs2TL, arcRatio_TL);
        CubicBezier trBezT = createBaseBezier(cornerTR_W, afTR, bcs1TR, arcRatio_TR);
        CubicBezier trBezR = createBaseBezier(cornerTR_H, afTR, bcs2TR, arcRatio_TR);
        CubicBezier brBezR = createBaseBezier(cornerBR_H, afBR, bcs1BR, arcRatio_BR);
        CubicBezier brBezB = createBaseBezier(cornerBR_W, afBR, bcs2BR, arcRatio_BR);
        CubicBezier blBezB = createBaseBezier(cornerBL_W, afBL, bcs1BL, arcRatio_BL);
        CubicBezier blBezL = createBaseBezier(cornerBL_H, afBL, bcs2BL, arcRatio_BL);

        // 从左上角的适当偏移开始
        path.moveTo(0, (float) (rTL - start1TL));

        // ---- 左上角 ----
        if (rTL > 0) {
            // Local point (x, y) maps to pixel (y·r, r − x·r). Local x runs up the left edge and
            // local y inward. So p0 = (−ext, 0) lands at (0, r + ext·r), the moveTo point, and the
            // circle centre (0, 1) lands at (r, r). With rTL = 0 the path starts at (0, 0) and
            // this block is skipped.
            path.cubicTo(
                    (float) (0 + tlBezL.p1.y * rTL), (float) (rTL - tlBezL.p1.x * rTL),
                    (float) (0 + tlBezL.p2.y * rTL), (float) (rTL - tlBezL.p2.x * rTL),
                    (float) (0 + tlBezL.p3.y * rTL), (float) (rTL - tlBezL.p3.x * rTL));
            // Arc centred on (rTL, rTL), starting at angle π + α, where the Bézier ended, and
            // sweeping clockwise by the arc share toward the top.
            arcToWithScaledRadius(path, new Point(rTL, rTL), rTL,
                    1.0 / arcRatio_TL, Math.PI + Math.PI / 2.0 * (1.0 - afTL) * 0.5,
                    Math.PI / 2.0 * afTL);
            // The top-side Bézier is traversed backwards (p2, p1, p0) so the path runs from the
            // arc to the top edge. The mapping (x, y) → (r − x·r, y·r) mirrors the left frame
            // across the diagonal. It ends at x = rTL·(1 + cornerTL_W) on y = 0.
            path.cubicTo(
                    (float) (rTL - tlBezT.p2.x * rTL), (float) (0 + tlBezT.p2.y * rTL),
                    (float) (rTL - tlBezT.p1.x * rTL), (float) (0 + tlBezT.p1.y * rTL),
                    (float) (rTL - Math.max(end1TL, tlBezT.p0.x * rTL)), (float) (0 + tlBezT.p0.y * rTL));
        }

        // ---- 顶部边缘 → 右上角 ----
        double topRightStart = dw - rTR;
        // Straight top edge, ending rTR·(1 + cornerTR_W) from the right side, where the top-right
        // corner's first Bézier begins.
        path.lineTo((float) (topRightStart + start1TR), 0);

        // Same three-part corner, rotated: local x runs right along the top edge and local y
        // downward. The arc starts at −π/2 + α, and the right-side Bézier is again traversed
        // backwards so it ends on x = dw.
        if (rTR > 0) {
            path.cubicTo(
                    (float) (topRightStart + trBezT.p1.x * rTR), (float) (0 + trBezT.p1.y * rTR),
                    (float) (topRightStart + trBezT.p2.x * rTR), (float) (0 + trBezT.p2.y * rTR),
                    (float) (topRightStart + trBezT.p3.x * rTR), (float) (0 + trBezT.p3.y * rTR));
            arcToWithScaledRadius(path, new Point(dw - rTR, rTR), rTR,
                    1.0 / arcRatio_TR, -Math.PI / 2.0 + Math.PI / 2.0 * (1.0 - afTR) * 0.5,
                    Math.PI / 2.0 * afTR);
            path.cubicTo(
                    (float) (dw - trBezR.p2.y * rTR), (float) (rTR - trBezR.p2.x * rTR),
                    (float) (dw - trBezR.p1.y * rTR), (float) (rTR - trBezR.p1.x * rTR),
                    (float) (dw - trBezR.p0.y * rTR), (float) (rTR - Math.max(end1TR, trBezR.p0.x * rTR)));
        }

        // ---- 右侧边缘 → 右下角 ----
        double botRightStart = dh - rBR;
        // Straight right edge down to the bottom-right corner's first Bézier.
        path.lineTo((float) dw, (float) (botRightStart + start1BR));

        // Bottom-right: local x runs down the right edge and local y leftward. The arc starts at
        // α, just below the rightmost point of its circle, and the bottom Bézier ends on y = dh.
        if (rBR > 0) {
            path.cubicTo(
                    (float) (dw - brBezR.p1.y * rBR), (float) (botRightStart + brBezR.p1.x * rBR),
                    (float) (dw - brBezR.p2.y * rBR), (float) (botRightStart + brBezR.p2.x * rBR),
                    (float) (dw - brBezR.p3.y * rBR), (float) (botRightStart + brBezR.p3.x * rBR));
            arcToWithScaledRadius(path, new Point(dw - rBR, dh - rBR), rBR,
                    1.0 / arcRatio_BR, Math.PI / 2.0 * (1.0 - afBR) * 0.5,
                    Math.PI / 2.0 * afBR);
            path.cubicTo(
                    (float) (dw - rBR + brBezB.p2.x * rBR), (float) (dh - brBezB.p2.y * rBR),
                    (float) (dw - rBR + brBezB.p1.x * rBR), (float) (dh - brBezB.p1.y * rBR),
                    (float) (dw - rBR + Math.max(end1BR, brBezB.p0.x * rBR)), (float) (dh - brBezB.p0.y * rBR));
        }

        // ---- 底部边缘 → 左下角 ----
        path.lineTo((float) (rBL - start1BL), (float) dh);

        // Bottom-left: the straight bottom edge has stopped rBL·(1 + cornerBL_W) from the left
        // side. Local x runs left along the bottom and local y upward. The arc starts at π/2 + α,
        // and the left Bézier ends on x = 0.
        if (rBL > 0) {
            path.cubicTo(
                    (float) (rBL - blBezB.p1.x * rBL), (float) (dh - blBezB.p1.y * rBL),
                    (float) (rBL - blBezB.p2.x * rBL), (float) (dh - blBezB.p2.y * rBL),
                    (float) (rBL - blBezB.p3.x * rBL), (float) (dh - blBezB.p3.y * rBL));
            arcToWithScaledRadius(path, new Point(rBL, dh - rBL), rBL,
                    1.0 / arcRatio_BL, Math.PI / 2.0 + Math.PI / 2.0 * (1.0 - afBL) * 0.5,
                    Math.PI / 2.0 * afBL);
            path.cubicTo(
                    (float) (0 + blBezL.p2.y * rBL), (float) (dh - rBL + blBezL.p2.x * rBL),
                    (float) (0 + blBezL.p1.y * rBL), (float) (dh - rBL + blBezL.p1.x * rBL),
                    (float) (0 + blBezL.p0.y * rBL), (float) (dh - rBL + Math.max(end1BL, blBezL.p0.x * rBL)));
        }

        // close() supplies the straight left edge back up to the starting point.
        path.close();

        // The inset shift is applied once to the whole finished path.
        if (inset > 0) {
            path.offset(inset, inset);
        }
        return path;
    }

    // ============================================================================
    // ---- 常量 ----
    // ============================================================================

    public static final int STYLE_MIBA  = 0;
    public static final int STYLE_KYANT = 1;

    /**
     * Used directly as the shader's uHighlightStyle. NONE gives no highlight. DEFAULT lights edges
     * whose normal points toward or away from the light. AMBIENT lights only those pointing toward
     * it.
     */
    public static final int HIGHLIGHT_NONE    = 0;
    public static final int HIGHLIGHT_DEFAULT = 1;
    public static final int HIGHLIGHT_AMBIENT = 2;

    /**
     * Per pixel, main centres the coordinate, takes its quadrant's radius and computes a signed
     * distance to the rounded box. Pixels over 1 px outside are transparent. Within
     * uRefractionHeight of the edge, the sample shifts along the outward gradient by circleMap(1 −
     * depth/height)·amount: the full amount at the edge, about 0.134 of it halfway in, and none
     * deeper. Chromatic mode's seven samples have channel weights that each sum to 1; for red,
     * 3/3.5 + 1/7. The result is then tinted, brightened, highlighted, darkened near the edge and
     * anti-aliased.
     */
    private static final String AGSL_SRC =
            "uniform shader child;" +
            "uniform float2 uSize;" +

            // 圆角半径。
            "uniform float4 uCornerRadii;" +

            // 核心折射参数
            "uniform float uRefractionHeight;" +
            "uniform float uRefractionAmount;" +

            // 可选的折射增强
            "uniform float uDepthEffect;" +
            "uniform float uChromaticAberration;" +

            // 玻璃调色板
            "uniform float4 uGlassColor;" +
            "uniform float uGlassBrightness;" +
            "uniform int uBlendMode;" +

            // 边缘高光
            "uniform int uHighlightStyle;" +
            "uniform float uHighlightWidth;" +
            "uniform float uHighlightAlpha;" +
            "uniform float uHighlightAngle;" +
            "uniform float uHighlightFalloff;" +

            // 内部阴影
            "uniform float uInnerShadowIntensity;" +
            "uniform float uInnerShadowWidth;" +

            // ---- 逐角半径选择（x=TL, y=TR, z=BR, w=BL） ----
            "float radiusAt(float2 c, float4 rr){" +
            " if(c.x >= 0.0){" +
            "   if(c.y <= 0.0) return rr.y;" +   // 右上
            "   return rr.z;" +                  // 右下
            " } else {" +
            "   if(c.y <= 0.0) return rr.x;" +   // 左上
            "   return rr.w;" +                  // 左下
            " }" +
            "}" +

            // ---- 圆角矩形 SDF（从中心，负值 = 内部）----
            "float sdRoundedRect(float2 c, float2 h, float r){" +
            " float2 q = abs(c) - (h - float2(r));" +
            " float outside = length(max(q, 0.0)) - r;" +
            " float inside = min(max(q.x, q.y), 0.0);" +
            " return outside + inside;" +
            "}" +

            // ---- SDF 梯度方向（指向外侧）----
            "float2 gradSdRoundedRect(float2 c, float2 h, float r){" +
            " float2 q = abs(c) - (h - float2(r));" +
            " if(q.x >= 0.0 || q.y >= 0.0){" +
            "   return sign(c) * normalize(max(q, float2(0.00001)));" +
            " }" +
            " float gx = step(q.y, q.x);" +
            " return sign(c) * float2(gx, 1.0 - gx);" +
            "}" +

            // ---- 圆形映射 ----
            "float circleMap(float x){" +
            " x = clamp(x, 0.0, 1.0);" +
            " return 1.0 - sqrt(max(0.0, 1.0 - x * x));" +
            "}" +

            // ---- 融合模式 ----
            "half4 blendGlass(half4 c, half4 tint, int mode){" +
            " half3 co = c.rgb;" +
            " half3 gc = tint.rgb;" +
            " half ga = tint.a;" +
            " if(mode == 1){" +
            "   return half4(clamp(co + gc * ga, 0.0, 1.0), c.a);" +
            " }" +
            " if(mode == 2){" +
            "   return half4(clamp(co * mix(half3(1.0), gc, ga), 0.0, 1.0), c.a);" +
            " }" +
            " if(mode == 3){" +
            "   half3 result = 1.0 - (1.0 - co) * (1.0 - gc * ga);" +
            "   return half4(clamp(result, 0.0, 1.0), c.a);" +
            " }" +
            " return half4(mix(co, gc, ga), c.a);" +
            "}" +

            // ---- 边缘高光 ----
            "float edgeHighlight(float sd, float2 grad){" +
            " if(uHighlightStyle == 0) return 0.0;" +
            " float edge = 1.0 - smoothstep(uHighlightWidth, uHighlightWidth * 2.0, abs(sd));" +
            " float2 lightDir = float2(cos(uHighlightAngle), sin(uHighlightAngle));" +
            " float d = dot(grad, lightDir);" +
            " float intensity = pow(abs(d), max(uHighlightFalloff, 0.001));" +
            " if(uHighlightStyle == 2){" +
            "   intensity *= step(0.0, d);" +
            " }" +
            " return edge * intensity * uHighlightAlpha;" +
            "}" +

            // ---- 主函数 ----
            "half4 main(float2 coord){" +
            " float2 halfSize = uSize * 0.5;" +
            " float2 centered = coord - halfSize;" +

            " float radius = radiusAt(centered, uCornerRadii);" +

            " float sd = sdRoundedRect(centered, halfSize, radius);" +
            " if(sd > 1.0) return half4(0.0);" +

            // 梯度计算使用放大 1.5 倍、且不超过半尺寸的半径；
            // 形状本身仍由上面的逐角半径决定。
            " float gradRadius = min(radius * 1.5, min(halfSize.x, halfSize.y));" +
            " float2 grad = gradSdRoundedRect(centered, halfSize, gradRadius);" +
            " grad = normalize(grad + float2(0.00001));" +

            // 可选的深度效果：把从中心指向外的径向方向混入梯度。
            " if(uDepthEffect > 0.0){" +
            "   grad = normalize(grad + uDepthEffect * normalize(centered + float2(0.00001)));" +
            " }" +

            " float insideDepth = max(-sd, 0.0);" +
            " float lensFactor = 0.0;" +
            " if(insideDepth < uRefractionHeight){" +
            "   float x = 1.0 - (insideDepth / max(uRefractionHeight, 0.001));" +
            "   lensFactor = circleMap(x);" +
            " }" +

            " float d = lensFactor * uRefractionAmount;" +
            " float2 refracted = coord + d * grad;" +

            " half4 sampled;" +
            " if(uChromaticAberration > 0.001){" +
            // 色散沿梯度方向展开，七次采样分别累加到各通道。
            //
            // 权重为中心位置的 x*y 积（有符号）。在主轴
            // 附近，乘积几乎为零（无漂移）；沿对角线
            // 达到最大值（最大分离）。
            "   float intensity = uChromaticAberration * (centered.x * centered.y) / max(halfSize.x * halfSize.y, 0.001);" +
            "   float2 dispersion = d * grad * intensity;" +
            "   half4 c = half4(0.0);" +
            "   half4 red = child.eval(refracted + dispersion);" +
            "   c.r += red.r / 3.5; c.a += red.a / 7.0;" +
            "   half4 orange = child.eval(refracted + dispersion * (2.0 / 3.0));" +
            "   c.r += orange.r / 3.5; c.g += orange.g / 7.0; c.a += orange.a / 7.0;" +
            "   half4 yellow = child.eval(refracted + dispersion * (1.0 / 3.0));" +
            "   c.r += yellow.r / 3.5; c.g += yellow.g / 3.5; c.a += yellow.a / 7.0;" +
            "   half4 green  = child.eval(refracted);" +
            "   c.g += green.g / 3.5; c.a += green.a / 7.0;" +
            "   half4 cyan   = child.eval(refracted - dispersion * (1.0 / 3.0));" +
            "   c.g += cyan.g / 3.5; c.b += cyan.b / 3.0; c.a += cyan.a / 7.0;" +
            "   half4 blue   = child.eval(refracted - dispersion * (2.0 / 3.0));" +
            "   c.b += blue.b / 3.0; c.a += blue.a / 7.0;" +
            "   half4 purple = child.eval(refracted - dispersion);" +
            "   c.r += purple.r / 7.0; c.b += purple.b / 3.0; c.a += purple.a / 7.0;" +
            "   sampled = c;" +
            " } else {" +
            "   sampled = child.eval(refracted);" +
            " }" +

            " half4 glass = blendGlass(sampled, half4(uGlassColor), uBlendMode);" +

            " float3 rgb = glass.rgb * uGlassBrightness;" +

            " rgb += edgeHighlight(sd, grad);" +

            " if(uInnerShadowIntensity > 0.001){" +
            "   float band = 1.0 - smoothstep(0.0, max(uInnerShadowWidth, 0.001), max(-sd, 0.0));" +
            "   rgb *= 1.0 - band * uInnerShadowIntensity * 0.35;" +
            " }" +

            // 在边缘外 1 像素内用 smoothstep 抗锯齿。
            " float alpha = 1.0 - smoothstep(0.0, 1.0, sd);" +

            " return half4(clamp(rgb, 0.0, 1.0), glass.a * alpha);" +
            "}";

    // ============================================================================
    // ---- 数据 ----
    // ============================================================================

    private int mGlassStyle = STYLE_KYANT;

    // 四个角的半径（dp）。
    private float mCornerTopLeftDp     = 24f;
    private float mCornerTopRightDp    = 24f;
    private float mCornerBottomRightDp = 24f;
    private float mCornerBottomLeftDp  = 24f;

    // 四个角半径（像素），传给着色器。
    private float mTopLeftRadius     = 0f;
    /**
     * Pixel radii recomputed by setCornerRadii from the dp values; drawGlass caps them before
     * sending them as uCornerRadii.
     */
    private float mTopRightRadius    = 0f;
    private float mBottomRightRadius = 0f;
    private float mBottomLeftRadius  = 0f;

    /**
     * Blur radius in pixels for the content layer; 0 skips the blur effect.
     */
    private float mBlurRadius;
    /**
     * Depth from the edge, in pixels, over which refraction applies. drawGlass sends at least
     * 0.001 because the shader divides by it.
     */
    private float mRefractionHeight;
    /**
     * Largest sample shift in pixels, reached right at the edge. It is sent negated so samples
     * move against the outward gradient, toward the centre.
     */
    private float mRefractionAmount;
    private boolean mDepthEffect = false;

    /**
     * Sent as 1 or 0. The shader also weights it by x·y of the centred position, so the spread is
     * zero along both axes through the centre and largest toward the corners.
     */
    private boolean mChromaticAberration = false;

    // 保留字段（当前未使用）
    private float mG2Smooth           = 1.0f;
    private float mRefIndex           = 0.3f;
    private float mEdgeRange          = 30f;
    private float mDeformPower        = 2.0f;
    private float mOuterRefractIntensity = 1.0f;
    private float mDispersion         = 1.2f;

    /**
     * Tint RGBA in [0, 1]. Alpha 0 makes every blend mode leave the sample unchanged.
     */
    private final float[] mGlassColor = { 1f, 1f, 1f, 0f };
    private float mGlassBrightness    = 1.0f;
    /**
     * Mode 0 mixes toward the tint by its alpha, 1 adds tint·alpha, 2 multiplies by the tint faded
     * by alpha, and 3 gives 1 − (1 − c)(1 − tint·alpha).
     */
    private int mBlendMode            = 0;

    /**
     * Colour-matrix inputs applied to the content before the blur. Saturation defaults to 1.5, so
     * the filter is active until every value returns to identity.
     */
    private float mColorBrightness    = 0.0f;
    private float mColorContrast      = 1.0f;
    private float mColorSaturation    = 1.5f;
    private float mColorAlpha         = 1.0f;

    private int mHighlightStyle       = HIGHLIGHT_DEFAULT;
    private float mHighlightWidth;
    private float mHighlightAlpha     = 0.5f;
    /**
     * Light direction in radians, in pixel space with y pointing down. 45° points to the lower
     * right, so under the default style both the lower-right and upper-left edges light up.
     */
    private float mHighlightAngle     = (float) Math.toRadians(45);
    /**
     * Exponent on |normal · light|; larger values narrow the lit part of the edge.
     */
    private float mHighlightFalloff   = 1.0f;

    /**
     * The inner shadow darkens by up to intensity·35% at the edge, fading to nothing
     * mInnerShadowWidth pixels in.
     */
    private float mInnerShadowIntensity = 0f;
    private float mInnerShadowWidth;

    /**
     * The content node holds the recorded background with its colour and blur effects; the glass
     * node draws that through the runtime shader.
     */
    private RenderNode mContentNode;
    private RenderNode mGlassNode;
    private RuntimeShader mShader;

    /**
     * Only one background source is held at a time: each setter clears the other, and onLayout
     * picks a sibling only when both are null.
     */
    private View mTargetContentView;
    private Bitmap mCustomGlassBitmap;
    /**
     * When true, the bitmap is laid out at the window origin and offset by this view's window
     * position, instead of being stretched over the view.
     */
    private boolean mBitmapIsFullScreen = false;

    /**
     * False below API 33, or when building the shader or nodes threw; dispatchDraw then draws only
     * the children.
     */
    private boolean mRuntimeSupported = false;

    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener =
            new PreDrawListener();
    /**
     * Invalidating before each draw pass makes the glass re-record its background whenever the
     * tree draws, so it follows a target that scrolls or animates. Returning true lets the current
     * pass go on.
     */
    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            invalidate();
            return true;
        }
    }

    /**
     * Reused buffers for window positions, refilled on every drawGlass call.
     */
    private final int[] mGlassLocation  = new int[2];
    private final int[] mTargetLocation = new int[2];

    // ============================================================================
    // ---- 构造函数 ----
    // ============================================================================

    public MibaGlass(Context context) {
        this(context, null);
    }

    public MibaGlass(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, and init runs after CardView has read its attributes, so init's
     * settings override any background, radius or elevation given in XML.
     */
    public MibaGlass(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 透明卡片背景，并关闭 CardView 自带圆角；圆角改用轮廓裁剪。
        setCardBackgroundColor(Color.TRANSPARENT);
        super.setRadius(0f);
        setCardElevation(0f);
        setUseCompatPadding(false);
        setPreventCornerOverlap(false);
        setWillNotDraw(false);

        // Defaults are dp values times density. At density 3 the blur is 6 px, the refraction
        // height 36 px, the amount 72 px and the highlight 1.5 px; the highlight never goes below
        // 1 px.
        float d = getResources().getDisplayMetrics().density;
        mBlurRadius           = 2.0f * d;
        mRefractionHeight     = 12.0f * d;
        mRefractionAmount     = 24.0f * d;
        mHighlightWidth       = Math.max(1.0f, d * 0.5f);
        mInnerShadowWidth     = 8.0f * d;

        // Builds the outline and pixel radii before the shader exists; setCornerRadii only touches
        // the view and fields.
        setCornerRadii(24f, 24f, 24f, 24f);

        // RuntimeShader needs API 33, so nothing is built below it. Any throw, such as the AGSL
        // failing to compile, leaves the view drawing only its children.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                mShader = new RuntimeShader(AGSL_SRC);
                mContentNode = new RenderNode("MibaGlass_Content");
                mGlassNode   = new RenderNode("MibaGlass_Glass");
                mRuntimeSupported = true;
            } catch (Throwable t) {
                t.printStackTrace();
                mRuntimeSupported = false;
            }
        }
    }

    // ============================================================================
    // ---- 圆角控制 ----
    // ============================================================================

    /**
     * 为所有四个角设置相同的圆角半径（dp）。
     */
    public void setGlassRound(float radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    /**
     * Takes dp just like setGlassRound; the two calls are identical.
     */
    public void setGlassRoundDp(float radiusDp) {
        setGlassRound(radiusDp);
    }

    /**
     * 分别设置四个角的圆角半径（dp）。
     *
     * @param topLeftDp     左上角
     * @param topRightDp    右上角
     * @param bottomRightDp 右下角
     * @param bottomLeftDp  左下角
     */
    public void setCornerRadii(float topLeftDp, float topRightDp,
                               float bottomRightDp, float bottomLeftDp) {
        // Negative values clamp to 0. The outline is rebuilt from the dp fields first, then the
        // shader's pixel copies follow. Both scale by density, so 24 dp at density 2.5 is 60 px in
        // each.
        mCornerTopLeftDp     = Math.max(0f, topLeftDp);
        mCornerTopRightDp    = Math.max(0f, topRightDp);
        mCornerBottomRightDp = Math.max(0f, bottomRightDp);
        mCornerBottomLeftDp  = Math.max(0f, bottomLeftDp);
        applyG2Clip();
        // 着色器使用的像素半径。
        float d = getResources().getDisplayMetrics().density;
        mTopLeftRadius     = mCornerTopLeftDp     * d;
        mTopRightRadius    = mCornerTopRightDp    * d;
        mBottomRightRadius = mCornerBottomRightDp * d;
        mBottomLeftRadius  = mCornerBottomLeftDp  * d;
        invalidate();
    }

    /** 从当前角半径应用 G2 轮廓裁剪。 */
    private void applyG2Clip() {
        // The provider captures the pixel radii at this call and recomputes the path from the
        // view's current size whenever the outline is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final float tlPx = dp(mCornerTopLeftDp);
            final float trPx = dp(mCornerTopRightDp);
            final float brPx = dp(mCornerBottomRightDp);
            final float blPx = dp(mCornerBottomLeftDp);

            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int w = view.getWidth();
                    int h = view.getHeight();
                    // Returning early leaves the outline empty until the view has a size.
                    if (w <= 0 || h <= 0) return;
                    Path p = buildSmoothPath(w, h, tlPx, trPx, brPx, blPx, 0f);
                    // Outline.setPath takes any path from API 30. Older versions need a convex
                    // path, and if that is refused the catch leaves the view unclipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        outline.setPath(p);
                    } else {
                        // API 21–29：使用 setConvexPath。
                        try { outline.setConvexPath(p); } catch (Throwable t) {
                            // 不支持时不做轮廓裁剪。
                        }
                    }
                }
            });
            // Clipping to the outline trims both the children and the glass drawn in dispatchDraw
            // to the smooth shape.
            setClipToOutline(true);
            invalidateOutline();
        }
    }

    // ============================================================================
    // ---- 布局回调 ----
    // ============================================================================

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // 尺寸变化后重建轮廓。
            applyG2Clip();
            invalidateOutline();
        }
        // With no background set, the child just before this view in its parent becomes the
        // target; that child is drawn earlier, so it lies underneath. A ScrollView is swapped for
        // its first child, so the scrolled content is recorded. The choice sticks until a setter
        // changes it. A view at index 0 has no earlier sibling and gets no target.
        if (mTargetContentView == null && mCustomGlassBitmap == null) {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int index = group.indexOfChild(this);
                if (index > 0) {
                    View target = group.getChildAt(index - 1);
                    if (target instanceof ScrollView && ((ScrollView) target).getChildCount() > 0) {
                        mTargetContentView = ((ScrollView) target).getChildAt(0);
                    } else {
                        mTargetContentView = target;
                    }
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added on every attach and removed on detach, keeping the pair balanced across
        // reattachment.
        getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        applyG2Clip();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A dead observer cannot be changed, so removal is skipped then.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Glass draws before super.dispatchDraw, so children appear on top of it. A throw inside
        // drawGlass is logged and the children still draw.
        if (mRuntimeSupported
                && (mTargetContentView != null || mCustomGlassBitmap != null)) {
            int w = getWidth(), h = getHeight();
            if (w > 0 && h > 0) {
                try { drawGlass(canvas, w, h); }
                catch (Throwable t) { t.printStackTrace(); }
            }
        }
        super.dispatchDraw(canvas);
    }

    // ============================================================================
    // ---- 渲染 ----
    // ============================================================================

    private void drawGlass(Canvas canvas, int w, int h) {
        // The background is re-recorded from scratch each frame at the view's current size.
        mContentNode.setPosition(0, 0, w, h);
        Canvas rc = mContentNode.beginRecording();

        if (mCustomGlassBitmap != null) {
            // Full-screen mode treats the bitmap as covering the window from (0, 0) and moves it
            // so the part behind this view lands at the node's origin.
            if (mBitmapIsFullScreen) {
                getLocationInWindow(mGlassLocation);
                rc.translate(-mGlassLocation[0], -mGlassLocation[1]);
                rc.drawBitmap(mCustomGlassBitmap, 0, 0, null);
            } else {
                RectF dst = new RectF(0, 0, w, h);
                rc.drawBitmap(mCustomGlassBitmap, null, dst, null);
            }
        } else if (mTargetContentView != null) {
            // The translate brings the part of the target behind this view to (0, 0). A glass at
            // window (100, 300) over a target at (0, 0) gives translate(−100, −300).
            getLocationInWindow(mGlassLocation);
            mTargetContentView.getLocationInWindow(mTargetLocation);
            rc.translate(
                    -(mGlassLocation[0] - mTargetLocation[0]),
                    -(mGlassLocation[1] - mTargetLocation[1]));
            // draw() renders the target's current state into this recording.
            mTargetContentView.draw(rc);
        }

        mContentNode.endRecording();

        // The colour filter is the blur's input, so colours are adjusted before blurring. Either
        // effect may be absent, and a null effect clears any earlier one on the node.
        RenderEffect glassInput = createColorControlEffect();
        if (mBlurRadius > 0f) {
            if (glassInput == null) {
                glassInput = RenderEffect.createBlurEffect(
                        mBlurRadius, mBlurRadius, Shader.TileMode.CLAMP);
            } else {
                glassInput = RenderEffect.createBlurEffect(
                        mBlurRadius, mBlurRadius, glassInput, Shader.TileMode.CLAMP);
            }
        }
        mContentNode.setRenderEffect(glassInput);

        // Uniform names must match the AGSL declarations, or the setter throws and dispatchDraw's
        // catch logs it.
        mShader.setFloatUniform("uSize", w, h);
        // The same cap as the outline's: a radius past half the shorter side would leave the
        // shader's shape smaller than the card, or empty.
        float cap = Math.min(w, h) * 0.5f;
        mShader.setFloatUniform("uCornerRadii",
                Math.min(mTopLeftRadius, cap), Math.min(mTopRightRadius, cap),
                Math.min(mBottomRightRadius, cap), Math.min(mBottomLeftRadius, cap));

        mShader.setFloatUniform("uRefractionHeight", Math.max(0.001f, mRefractionHeight));
        // Negated because grad points outward; a negative shift samples pixels farther inside.
        mShader.setFloatUniform("uRefractionAmount", -mRefractionAmount);
        // Booleans become 1 or 0 because the shader tests them with > comparisons.
        mShader.setFloatUniform("uDepthEffect", mDepthEffect ? 1f : 0f);
        mShader.setFloatUniform("uChromaticAberration", mChromaticAberration ? 1f : 0f);

        mShader.setFloatUniform("uGlassColor",
                mGlassColor[0], mGlassColor[1], mGlassColor[2], mGlassColor[3]);
        mShader.setFloatUniform("uGlassBrightness", mGlassBrightness);
        mShader.setIntUniform("uBlendMode", mBlendMode);

        mShader.setIntUniform("uHighlightStyle", mHighlightStyle);
        // These minimums keep the smoothstep band width and the pow exponent above zero.
        mShader.setFloatUniform("uHighlightWidth", Math.max(0.1f, mHighlightWidth));
        mShader.setFloatUniform("uHighlightAlpha", mHighlightAlpha);
        mShader.setFloatUniform("uHighlightAngle", mHighlightAngle);
        mShader.setFloatUniform("uHighlightFalloff", Math.max(0.001f, mHighlightFalloff));

        mShader.setFloatUniform("uInnerShadowIntensity", mInnerShadowIntensity);
        mShader.setFloatUniform("uInnerShadowWidth", mInnerShadowWidth);

        mGlassNode.setPosition(0, 0, w, h);
        // The shader reads the glass node's drawn content as child. Drawing the content node into
        // it means the shader samples the already filtered and blurred background.
        mGlassNode.setRenderEffect(
                RenderEffect.createRuntimeShaderEffect(mShader, "child"));
        RecordingCanvas gc = mGlassNode.beginRecording();
        gc.drawRenderNode(mContentNode);
        mGlassNode.endRecording();

        // Drawn at the view's origin beneath the children, and clipped by the outline.
        canvas.drawRenderNode(mGlassNode);
    }

    private RenderEffect createColorControlEffect() {
        // Identity settings return null, so no filter pass is added.
        if (mColorBrightness == 0f && mColorContrast == 1f
                && mColorSaturation == 1f && mColorAlpha == 1f) {
            return null;
        }
        // Saturation and contrast are folded into one 4×5 matrix with column weights 0.213, 0.715
        // and 0.072, which sum to 1. With saturation 1.5, contrast 1 and brightness 0, the red row
        // is 1.3935, −0.3575, −0.036 (sum 1) with offset 0, so greys stay grey.
        float s = 1f - mColorSaturation;
        float con = mColorContrast;
        // Contrast scales around mid-grey and brightness adds brightness·255. Contrast 2 gives an
        // offset of −127.5; brightness 0.1 adds 25.5.
        float offset = (0.5f - 0.5f * con + mColorBrightness) * 255f;
        float sat = mColorSaturation;
        float[] m = new float[]{
                con * (s * 0.213f + sat), con * (s * 0.715f),
                con * (s * 0.072f),       0,    offset,
                con * (s * 0.213f),       con * (s * 0.715f + sat),
                con * (s * 0.072f),       0,    offset,
                con * (s * 0.213f),       con * (s * 0.715f),
                con * (s * 0.072f + sat), 0,    offset,
                0,                        0,    0,    mColorAlpha, 0,
        };
        ColorMatrix cm = new ColorMatrix(m);
        return RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(cm));
    }

    // ============================================================================
    // ---- 公开 API ----
    // ============================================================================

    public void setTargetContentView(View view) {
        // Choosing a view drops any bitmap.
        mTargetContentView = view;
        mCustomGlassBitmap = null;
        invalidate();
    }

    public void setGlassBitmap(Bitmap bitmap) {
        mCustomGlassBitmap = bitmap;
        mTargetContentView = null;
        // Stretched to fill the view, whatever its aspect ratio.
        mBitmapIsFullScreen = false;
        invalidate();
    }

    public void setFullScreenGlassBitmap(Bitmap bitmap) {
        mCustomGlassBitmap = bitmap;
        mTargetContentView = null;
        // The whole bitmap is drawn each frame, shifted by this view's window position.
        mBitmapIsFullScreen = true;
        invalidate();
    }

    public void setBlurRadius(float blurRadiusPx) {
        mBlurRadius = Math.max(0f, blurRadiusPx);
        invalidate();
    }

    public void setRefractionHeight(float heightPx) {
        mRefractionHeight = Math.max(0f, heightPx);
        invalidate();
    }

    public void setRefractionAmount(float amountPx) {
        // Stored as a positive value; drawGlass negates it for the shader.
        mRefractionAmount = Math.max(0f, amountPx);
        invalidate();
    }

    public void setDepthEffect(boolean enabled) {
        mDepthEffect = enabled;
        invalidate();
    }

    public void setChromaticAberration(boolean enabled) {
        mChromaticAberration = enabled;
        invalidate();
    }

    public void setGlassBrightness(float brightness) {
        mGlassBrightness = Math.max(0f, brightness);
        invalidate();
    }

    public void setGlassColor(int color) {
        // Channels are scaled from 0–255 to 0–1, so 0x80FFFFFF gives white at alpha 128/255 ≈
        // 0.502.
        mGlassColor[0] = Color.red(color)   / 255f;
        mGlassColor[1] = Color.green(color) / 255f;
        mGlassColor[2] = Color.blue(color)  / 255f;
        mGlassColor[3] = Color.alpha(color) / 255f;
        invalidate();
    }

    public void setGlassColor(float r, float g, float b, float a) {
        // Each float channel is clamped to [0, 1].
        mGlassColor[0] = clampFloat(r);
        mGlassColor[1] = clampFloat(g);
        mGlassColor[2] = clampFloat(b);
        mGlassColor[3] = clampFloat(a);
        invalidate();
    }

    public void setBlendMode(int mode) {
        // Out-of-range modes clamp to 0–3, the four cases blendGlass handles.
        mBlendMode = Math.max(0, Math.min(3, mode));
        invalidate();
    }

    public void setHighlightStyle(int style) {
        mHighlightStyle = Math.max(HIGHLIGHT_NONE, Math.min(HIGHLIGHT_AMBIENT, style));
        invalidate();
    }

    public void setHighlightWidthDp(float widthDp) {
        // Stored in pixels. The highlight band is full within this distance of the boundary and
        // fades out by twice it.
        mHighlightWidth = dp(widthDp);
        invalidate();
    }

    public void setHighlightAlpha(float alpha) {
        mHighlightAlpha = clampFloat(alpha);
        invalidate();
    }

    public void setHighlightAngle(float angleRadians) {
        mHighlightAngle = angleRadians;
        invalidate();
    }

    public void setHighlightAngleDegrees(float degrees) {
        mHighlightAngle = (float) Math.toRadians(degrees);
        invalidate();
    }

    public void setHighlightFalloff(float falloff) {
        // The floor of 0.001 keeps the shader's pow exponent positive.
        mHighlightFalloff = Math.max(0.001f, falloff);
        invalidate();
    }

    public void setInnerShadowInt(float intensity) {
        // At intensity 1, the pixel right at the edge is scaled by 0.65.
        mInnerShadowIntensity = clampFloat(intensity);
        invalidate();
    }

    public void setInnerShadowWidthDp(float widthDp) {
        mInnerShadowWidth = dp(widthDp);
        invalidate();
    }

    public void setColorSaturation(float saturation) {
        // At 0 every row reduces to the weights alone, giving a grey image.
        mColorSaturation = Math.max(0f, saturation);
        invalidate();
    }

    public void setColorContrast(float contrast) {
        // Unclamped. Contrast 0 collapses every channel to mid-grey plus brightness; −1 maps each
        // channel c to 255 − c.
        mColorContrast = contrast;
        invalidate();
    }

    public void setColorBrightness(float brightness) {
        // Unclamped and in units of the full range, so 1 adds 255 to each channel.
        mColorBrightness = brightness;
        invalidate();
    }

    public void setColorAlpha(float alpha) {
        mColorAlpha = clampFloat(alpha);
        invalidate();
    }

    public void applyKyantGlassDefaults() {
        // Restores the construction-time values, leaving the corner radii, background, blend mode,
        // colour alpha and inner-shadow width as they are.
        float d = getResources().getDisplayMetrics().density;
        mBlurRadius = 2.0f * d;
        mRefractionHeight = 12.0f * d;
        mRefractionAmount = 24.0f * d;
        mChromaticAberration = false;
        mDepthEffect = false;
        mColorBrightness = 0f;
        mColorContrast = 1f;
        mColorSaturation = 1.5f;
        mGlassBrightness = 1f;
        mGlassColor[0] = 1f;
        mGlassColor[1] = 1f;
        mGlassColor[2] = 1f;
        mGlassColor[3] = 0f;
        mHighlightStyle = HIGHLIGHT_DEFAULT;
        mHighlightWidth = Math.max(1.0f, d * 0.5f);
        mHighlightAlpha = 0.5f;
        mHighlightAngle = (float) Math.toRadians(45);
        mHighlightFalloff = 1f;
        mInnerShadowIntensity = 0f;
        invalidate();
    }

    /**
     * False means the view shows only its clipped card and children.
     */
    public boolean isRuntimeShaderSupported() {
        return mRuntimeSupported;
    }

    // ---- 工具 ----

    private float dp(float v) {
        // For dip units this equals v·density, the same scaling setCornerRadii applies directly.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private static float clampFloat(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

}
