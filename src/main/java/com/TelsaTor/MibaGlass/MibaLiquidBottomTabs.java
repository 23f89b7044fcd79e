/*
 * Lays out tab views in equal slots inside a capsule-shaped bar and animates a selector capsule
 * that the user can tap to or drag between tabs. Touch input and the public setters only change
 * spring targets; a Choreographer frame callback steps the springs and invalidates the view, and
 * each frame dispatchDraw turns the current spring values into pixels. When runtime shaders are
 * available and a backdrop exists (a target view or a bitmap), the backdrop is recorded into
 * RenderNodes, saturated, blurred and passed through a refraction shader, then clipped to the bar.
 * A separately recorded layer of accent-tinted tabs is refracted again inside the selector.
 * Otherwise, or if that path throws, the bar is drawn as flat rounded rectangles.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 带有流体折射效果的底部标签页控制组件，适用于 Android 13 (API 33) 及以上系统。
 * 在低版本系统上会自动降级为纯色绘制模式。
 */
public class MibaLiquidBottomTabs extends ViewGroup {
    /**
     * Outer bar height. The runtime path always draws at this height whatever the measured height
     * is, while the fallback path takes the smaller of this and the real height.
     */
    private static final float HEIGHT_DP = 64f;
    /**
     * Height of each tab slot and of the resting selector capsule. Children are measured to the
     * smaller of this and the view height, then centred vertically.
     */
    private static final float INNER_HEIGHT_DP = 56f;
    /**
     * Inset on each side of the tab row, so usable width is width minus twice this value.
     * getPanelOffset also uses it as the largest sideways shift of the whole bar during a drag.
     */
    private static final float H_PADDING_DP = 4f;
    /**
     * Extra margin around the selector's textures so that refraction near the capsule edge can
     * sample pixels outside the capsule itself.
     */
    private static final float SELECTOR_SAMPLE_PAD_DP = 24f;
    /**
     * Scale of the selector while pressed: 56dp times 1.3928572 gives a capsule about 78dp tall.
     */
    private static final float PRESSED_SCALE = 1.3928572f;

    /**
     * Alpha of the white wash laid over the whole bar at full interactive press: 0.012 times 255
     * rounds to an alpha of 3.
     */
    private static final float WHOLE_BAR_ALPHA = 0.012f;
    /**
     * Alpha of the radial glow centre at full press, about 6 out of 255 after rounding.
     */
    private static final float CENTER_GLOW_ALPHA = 0.022f;
    /**
     * Base alpha of the edge highlight colour, scaled further by each call's strength.
     */
    private static final float EDGE_ALPHA = 0.018f;

    /**
     * Shared signed-distance helpers. radiusAt picks a corner radius by the quadrant of a centred
     * coordinate. sdRoundedRect is negative inside the shape and positive outside.
     * gradSdRoundedRect gives the outward direction: a normalised corner vector outside the
     * straight edges, or the axis of the nearer edge inside.
     */
    private static final String SDF = ""
            + "float radiusAt(float2 coord,float4 radii){ if(coord.x>=0.0){ if(coord.y<=0.0)return radii.y; return radii.z;} else{ if(coord.y<=0.0)return radii.x; return radii.w;}}"
            + "float sdRoundedRect(float2 coord,float2 halfSize,float radius){ float2 q=abs(coord)-(halfSize-float2(radius)); float outside=length(max(q,0.0))-radius; float inside=min(max(q.x,q.y),0.0); return outside+inside;}"
            + "float2 gradSdRoundedRect(float2 coord,float2 halfSize,float radius){ float2 q=abs(coord)-(halfSize-float2(radius)); if(q.x>=0.0||q.y>=0.0){return sign(coord)*normalize(max(q,0.0));} float gx=step(q.y,q.x); return sign(coord)*float2(gx,1.0-gx);}";

    private static final String INTERACTIVE_HIGHLIGHT_SHADER = ""
            + "uniform float2 size;"
            + "layout(color) uniform half4 color;"
            + "uniform float radius;"
            + "uniform float2 position;"
            + "half4 main(float2 coord){ float dist=distance(coord,position); float intensity=smoothstep(radius,radius*0.5,dist); return color*intensity;}";

    /**
     * Colours each pixel by how closely the outward capsule normal lines up with a light direction
     * at angle radians, raised to falloff. Because it uses abs(dot), with 45 degrees the top-left
     * and bottom-right corners get full intensity, the top and bottom edges about 0.71, and the
     * top-right and bottom-left corners zero.
     */
    private static final String EDGE_HIGHLIGHT_SHADER = ""
            + "uniform float2 size;"
            + "uniform float4 cornerRadii;"
            + "layout(color) uniform half4 color;"
            + "uniform float angle;"
            + "uniform float falloff;"
            + SDF
            + "half4 main(float2 coord){ float2 halfSize=size*0.5; float2 centered=coord-halfSize; float radius=radiusAt(centered,cornerRadii); float gradRadius=min(radius*1.5,min(halfSize.x,halfSize.y)); float2 grad=gradSdRoundedRect(centered,halfSize,gradRadius); float2 normal=float2(cos(angle),sin(angle)); float d=dot(grad,normal); float intensity=pow(abs(d),max(falloff,0.001)); return color*intensity;}";

    /**
     * Pixels deeper than refractionHeight inside the shape pass through unchanged. Inside that
     * edge band the sample point moves along the outward gradient by circleMap(1 - depth/height)
     * times refractionAmount. At the very edge circleMap(1) is 1, giving the full amount, and at
     * the band's inner limit circleMap(0) is 0. offset shifts coordinates so the shape sits
     * centred in a padded texture.
     */
    private static final String REFRACTION_SHADER = ""
            + "uniform shader content;"
            + "uniform float2 size;"
            + "uniform float2 offset;"
            + "uniform float4 cornerRadii;"
            + "uniform float refractionHeight;"
            + "uniform float refractionAmount;"
            + "uniform float depthEffect;"
            + SDF
            + "float circleMap(float x){return 1.0-sqrt(1.0-x*x);}"
            + "half4 main(float2 coord){ float2 halfSize=size*0.5; float2 centered=(coord+offset)-halfSize; float radius=radiusAt(coord,cornerRadii); float sd=sdRoundedRect(centered,halfSize,radius); if(-sd>=refractionHeight)return content.eval(coord); sd=min(sd,0.0); float d=circleMap(1.0-(-sd)/refractionHeight)*refractionAmount; float gradRadius=min(radius*1.5,min(halfSize.x,halfSize.y)); float2 grad=normalize(gradSdRoundedRect(centered,halfSize,gradRadius)+depthEffect*normalize(centered)); return content.eval(coord+d*grad);}";

    /**
     * Same displacement as the plain refraction shader, plus seven samples spread along a
     * dispersion vector. The vector scales with x*y over half-width*half-height, so it is zero
     * along both centre axes and largest at the corners. Per channel the sample weights sum to
     * one: red gets three times 1/3.5 plus 1/7, green gets 1/7 plus three times 1/3.5, blue gets
     * three times 1/3, and alpha gets seven times 1/7. A uniform backdrop therefore comes back
     * unchanged.
     */
    private static final String REFRACTION_DISPERSION_SHADER = ""
            + "uniform shader content;"
            + "uniform float2 size;"
            + "uniform float2 offset;"
            + "uniform float4 cornerRadii;"
            + "uniform float refractionHeight;"
            + "uniform float refractionAmount;"
            + "uniform float depthEffect;"
            + "uniform float chromaticAberration;"
            + SDF
            + "float circleMap(float x){return 1.0-sqrt(1.0-x*x);}"
            + "half4 main(float2 coord){ float2 halfSize=size*0.5; float2 centered=(coord+offset)-halfSize; float radius=radiusAt(coord,cornerRadii); float sd=sdRoundedRect(centered,halfSize,radius); if(-sd>=refractionHeight)return content.eval(coord); sd=min(sd,0.0); float d=circleMap(1.0-(-sd)/refractionHeight)*refractionAmount; float gradRadius=min(radius*1.5,min(halfSize.x,halfSize.y)); float2 grad=normalize(gradSdRoundedRect(centered,halfSize,gradRadius)+depthEffect*normalize(centered));"
            + " float2 refracted=coord+d*grad; float intensity=chromaticAberration*((centered.x*centered.y)/(halfSize.x*halfSize.y)); float2 disp=d*grad*intensity; half4 c=half4(0.0);"
            + " half4 red=content.eval(refracted+disp); c.r+=red.r/3.5; c.a+=red.a/7.0;"
            + " half4 orange=content.eval(refracted+disp*(2.0/3.0)); c.r+=orange.r/3.5; c.g+=orange.g/7.0; c.a+=orange.a/7.0;"
            + " half4 yellow=content.eval(refracted+disp*(1.0/3.0)); c.r+=yellow.r/3.5; c.g+=yellow.g/3.5; c.a+=yellow.a/7.0;"
            + " half4 green=content.eval(refracted); c.g+=green.g/3.5; c.a+=green.a/7.0;"
            + " half4 cyan=content.eval(refracted-disp*(1.0/3.0)); c.g+=cyan.g/3.5; c.b+=cyan.b/3.0; c.a+=cyan.a/7.0;"
            + " half4 blue=content.eval(refracted-disp*(2.0/3.0)); c.b+=blue.b/3.0; c.a+=blue.a/7.0;"
            + " half4 purple=content.eval(refracted-disp); c.r+=purple.r/7.0; c.b+=purple.b/3.0; c.a+=purple.a/7.0;"
            + " return c;}";

    /**
     * Each drawing site sets uniforms on its own shader instance. The container, hidden and
     * selector passes set different sizes and strengths within the same frame.
     */
    private RuntimeShader mContainerShader;
    private RuntimeShader mHiddenShader;
    private RuntimeShader mSelectorShader;
    private RuntimeShader mInteractiveShaderVisible;
    private RuntimeShader mInteractiveShaderHidden;
    private RuntimeShader mEdgeShaderVisible;
    private RuntimeShader mEdgeShaderHidden;
    private RuntimeShader mEdgeShaderSelector;

    /**
     * Each Source node holds a recorded backdrop with vibrancy and blur effects. The matching
     * Glass node draws that Source through a refraction shader. mHiddenComposite is the tinted tab
     * layer shown only inside the selector. The shadow nodes are re-recorded on every draw.
     */
    private RenderNode mContainerSource;
    private RenderNode mContainerGlass;
    private RenderNode mHiddenSource;
    private RenderNode mHiddenGlass;
    private RenderNode mHiddenComposite;
    private RenderNode mSelectorSource;
    private RenderNode mSelectorGlass;
    private RenderNode mContainerShadowNode;
    private RenderNode mSelectorShadowNode;
    private RenderNode mInnerShadowNode;

    /**
     * Backdrop sources. The public setters keep the two mutually exclusive. When neither is set,
     * onLayout tries to find a target view.
     */
    private View mTargetContentView;
    private Bitmap mCustomGlassBitmap;
    /**
     * True when the bitmap is aligned to the window's origin; false when it is stretched over this
     * view's own bounds.
     */
    private boolean mBitmapIsFullScreen = false;
    /**
     * Scratch arrays filled by getLocationInWindow so no arrays are allocated per frame.
     */
    private final int[] mSelfLocation = new int[2];
    private final int[] mTargetLocation = new int[2];
    /**
     * Set while the backdrop is being drawn. If that drawing re-enters this view's dispatchDraw,
     * only the plain children are drawn, which stops the glass pipeline from recursing into
     * itself.
     */
    private boolean mCapturingBackdrop = false;

    /**
     * A null override means the value follows the system configuration.
     */
    private Integer mForcedAccentColor = null;
    private Boolean mForcedLightTheme = null;

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private OnTabSelectedListener mOnTabSelectedListener;
    /**
     * The committed tab index. While the selector animates or is dragged, the fractional
     * mSelectorValue can differ from it.
     */
    private int mSelectedIndex = 0;
    /**
     * Decides whether setSelectedTabIndex calls the listener.
     */
    private boolean mNotifyOnProgrammaticSelection = true;

    /**
     * Id of the first pointer of the gesture. Other pointers are ignored.
     */
    private int mPointerId = MotionEvent.INVALID_POINTER_ID;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private final int mTouchSlop;
    /**
     * Slot width in pixels. It is recomputed in onMeasure and again in dispatchDraw, and hit tests
     * and selector positions all divide or multiply by it.
     */
    private float mTabWidth = 1f;
    /**
     * Drag target in tab units. It can be fractional while dragging and is clamped to 0 through
     * count-1.
     */
    private float mSelectorTarget = 0f;
    private boolean mDragFromSelector;
    private boolean mMoved;
    /**
     * Set when a selection has been released. The press and scale springs shrink back only once
     * the selector is close to its target.
     */
    private boolean mReleasePending = false;

    /**
     * The arguments are the start value, damping ratio, stiffness and settle threshold. The
     * selector position, in tab units, is critically damped with an omega of sqrt(1000), about
     * 31.6 per second.
     */
    private SpringValue mSelectorValue = new SpringValue(0f, 1f, 1000f, 0.001f);
    /**
     * Stretch driver, underdamped so the selector's deformation wobbles a little when motion
     * stops.
     */
    private SpringValue mVelocityValue = new SpringValue(0f, 0.5f, 300f, 0.01f);
    private SpringValue mPressProgress = new SpringValue(0f, 1f, 1000f, 0.001f);
    /**
     * Selector scale springs, underdamped with slightly different ratios per axis so the two axes
     * do not settle in lockstep.
     */
    private SpringValue mScaleX = new SpringValue(1f, 0.6f, 250f, 0.001f);
    private SpringValue mScaleY = new SpringValue(1f, 0.7f, 250f, 0.001f);
    /**
     * Raw drag distance in pixels. getPanelOffset compresses it into a shift of a few dp, and its
     * 0.5 threshold is in pixels.
     */
    private SpringValue mPanelRawOffset = new SpringValue(0f, 1f, 300f, 0.5f);
    /**
     * Strength of the whole-bar glow while the selector is held.
     */
    private SpringValue mInteractivePress = new SpringValue(0f, 0.5f, 300f, 0.001f);

    /**
     * True while a frame callback is posted. A zero mLastFrameNanos marks that the next frame has
     * no previous timestamp.
     */
    private boolean mAnimating = false;
    private long mLastFrameNanos = 0;
    /**
     * Becomes true only if every shader and RenderNode was created without throwing.
     */
    private boolean mRuntimeSupported = false;

    private final Paint mSurfacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInteractivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInteractiveBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTintLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paint with a CLEAR blend mode, used to cut holes in the shadow recordings.
     */
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch rectangle and path shared by the drawing helpers. Each helper sets them before use,
     * so their values do not survive from one call to the next.
     */
    private final RectF mTmpRect = new RectF();
    private final Path mTmpClipPath = new Path();

    /**
     * Invalidates this view before every draw pass of the view tree, so the glass re-samples a
     * backdrop that scrolls or changes.
     */
    private final PreDrawInvalidator mPreDrawListener = new PreDrawInvalidator();
    private final FrameAnimator mFrameCallback = new FrameAnimator();

    public MibaLiquidBottomTabs(Context context) {
        this(context, null);
    }

    public MibaLiquidBottomTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MibaLiquidBottomTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Touch slop distance at which a press counts as a move instead of a tap.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init();
    }

    private void init() {
        // Tabs and glass are drawn in dispatchDraw. Clipping is turned off so the enlarged
        // selector and the shadows can spill outside the view's bounds.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        setFocusable(true);

        // BlendMode exists only from API 29, so older devices never get CLEAR on this paint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mClearPaint.setBlendMode(BlendMode.CLEAR);
        }

        // RuntimeShader needs API 33. Any failure, such as a shader compile error, leaves
        // mRuntimeSupported false even if some fields were already assigned, and dispatchDraw then
        // stays on the fallback path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                mContainerShader = new RuntimeShader(REFRACTION_SHADER);
                mHiddenShader = new RuntimeShader(REFRACTION_SHADER);
                mSelectorShader = new RuntimeShader(REFRACTION_DISPERSION_SHADER);
                mInteractiveShaderVisible = new RuntimeShader(INTERACTIVE_HIGHLIGHT_SHADER);
                mInteractiveShaderHidden = new RuntimeShader(INTERACTIVE_HIGHLIGHT_SHADER);
                mEdgeShaderVisible = new RuntimeShader(EDGE_HIGHLIGHT_SHADER);
                mEdgeShaderHidden = new RuntimeShader(EDGE_HIGHLIGHT_SHADER);
                mEdgeShaderSelector = new RuntimeShader(EDGE_HIGHLIGHT_SHADER);

                mContainerSource = new RenderNode("MibaLiquidTabs_ContainerSource");
                mContainerGlass = new RenderNode("MibaLiquidTabs_ContainerGlass");
                mHiddenSource = new RenderNode("MibaLiquidTabs_HiddenSource");
                mHiddenGlass = new RenderNode("MibaLiquidTabs_HiddenGlass");
                mHiddenComposite = new RenderNode("MibaLiquidTabs_HiddenComposite");
                mSelectorSource = new RenderNode("MibaLiquidTabs_SelectorSource");
                mSelectorGlass = new RenderNode("MibaLiquidTabs_SelectorGlass");
                mContainerShadowNode = new RenderNode("MibaLiquidTabs_ContainerShadow");
                mSelectorShadowNode = new RenderNode("MibaLiquidTabs_SelectorShadow");
                mInnerShadowNode = new RenderNode("MibaLiquidTabs_InnerShadow");

                mRuntimeSupported = true;
            } catch (Throwable t) {
                t.printStackTrace();
                mRuntimeSupported = false;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pressed selector grows by about 39 percent and its shadow reaches 48dp beyond the
        // bar, so every ancestor must stop clipping as well. These changes to the parents stay in
        // place after detach.
        disableAncestorClipping();
        if (getViewTreeObserver().isAlive()) {
            // Registered on attach and removed on detach, so the listener is never left on a dead
            // observer.
            getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        }
    }

    private void disableAncestorClipping() {
        setClipChildren(false);
        setClipToPadding(false);
        ViewParent parent = getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup p = (ViewGroup) parent;
            p.setClipChildren(false);
            p.setClipToPadding(false);
            parent = p.getParent();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the frame callback and resets the timing state, so that after a re-attach
        // ensureAnimation posts a fresh callback with a default first step.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        }
        if (mAnimating) {
            Choreographer.getInstance().removeFrameCallback(mFrameCallback);
        }
        mAnimating = false;
        mLastFrameNanos = 0L;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under AT_MOST or UNSPECIFIED the bar asks for 280dp by 64dp; resolveSize honours EXACTLY
        // specs and caps the request to AT_MOST limits.
        int defaultWidth = Math.round(dp(280f));
        int defaultHeight = Math.round(dp(HEIGHT_DP));
        int width = resolveSize(defaultWidth, widthMeasureSpec);
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childCount = getChildCount();
        // Slot edges are rounded rather than slot widths, so the widths add up to the usable width
        // exactly. For example, with a tab width of 87.5px, child 0 spans 0 to 88 and child 1
        // spans 88 to 175, giving 88 and 87.
        float usable = Math.max(0f, width - 2f * dp(H_PADDING_DP));
        mTabWidth = childCount > 0 ? usable / childCount : usable;
        // Child height never exceeds the bar height, so a bar measured shorter than 56dp squeezes
        // its tabs instead of overflowing.
        int childHeight = Math.max(0, Math.round(Math.min(dp(INNER_HEIGHT_DP), height)));
        for (int i = 0; i < childCount; i++) {
            int startX = Math.round(i * mTabWidth);
            int endX = Math.round((i + 1) * mTabWidth);
            int childWidth = Math.max(0, endX - startX);
            View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        float padding = dp(H_PADDING_DP);
        // Centres the 56dp slot row vertically. With a 64dp bar, top is 4dp.
        int top = Math.round((getHeight() - dp(INNER_HEIGHT_DP)) * 0.5f);
        for (int i = 0; i < childCount; i++) {
            // In RTL child 0 takes the rightmost slot, and the mirrored mapping is shared with
            // hitTestTab and getSelectorWorldLeft.
            int index = isRtl() ? childCount - 1 - i : i;
            int left = Math.round(padding + mTabWidth * index);
            int right = Math.round(padding + mTabWidth * (index + 1));
            View child = getChildAt(i);
            child.layout(left, top, right, top + child.getMeasuredHeight());
        }
        // Looks for a backdrop on each layout while none is set. If this view is the first child
        // of its parent, nothing is found and drawing uses the fallback.
        if (mTargetContentView == null && mCustomGlassBitmap == null) {
            autoFindBackdropTarget();
        }
        // Only a selection left out of range snaps, so a drag or animation under way goes on.
        if (mSelectedIndex >= childCount) clampSelectionToChildren(false);
    }

    /**
     * Takes the previous sibling as the backdrop. For a ScrollView it takes the scrolled child
     * instead, whose window location moves as it scrolls, so the captured content follows the
     * scroll position.
     */
    private void autoFindBackdropTarget() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            int myIndex = vg.indexOfChild(this);
            if (myIndex > 0) {
                View sibling = vg.getChildAt(myIndex - 1);
                if (sibling instanceof ScrollView) {
                    ScrollView sv = (ScrollView) sibling;
                    if (sv.getChildCount() > 0) {
                        mTargetContentView = sv.getChildAt(0);
                    } else {
                        mTargetContentView = sibling;
                    }
                } else {
                    mTargetContentView = sibling;
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Re-entry from a backdrop capture: draws only the children and skips the glass.
        if (mCapturingBackdrop) {
            super.dispatchDraw(canvas);
            return;
        }

        int childCount = getChildCount();
        // With no tabs or a zero size there are no slots to divide, so the view draws like a plain
        // ViewGroup.
        if (childCount <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            super.dispatchDraw(canvas);
            return;
        }

        // Recomputed from the current width with a 1px floor, so position maths never divides by
        // zero even before the first measure.
        mTabWidth = Math.max(1f, (getWidth() - 2f * dp(H_PADDING_DP)) / childCount);

        float panelOffset = getPanelOffset();
        float pressAmount = clamp01(mPressProgress.value);
        // At full press the bar grows by 16dp in total width. For example, 48px on a 1080px-wide
        // view gives a scale of about 1.044.
        float selfScale = lerp(1f, 1f + dp(16f) / Math.max(1f, getWidth()), pressAmount);

        // The glass path needs a backdrop. If it throws, this frame falls back to flat drawing from
        // the canvas state it started with.
        if (mRuntimeSupported && (mTargetContentView != null || mCustomGlassBitmap != null)) {
            // The save count is taken before any drawing, so a throw midway can unwind every
            // nested save the runtime path made.
            int saveCount = canvas.getSaveCount();
            try {
                drawRuntimeVersion(canvas, panelOffset, pressAmount, selfScale);
                return;
            } catch (Throwable t) {
                t.printStackTrace();
                canvas.restoreToCount(saveCount);
            }
        }

        drawFallbackVersion(canvas, panelOffset, pressAmount, selfScale);
    }

    private void drawRuntimeVersion(Canvas canvas, float panelOffset, float pressAmount, float selfScale)
    {
        // Always uses the 64dp design height rather than getHeight(). With 56dp slots, innerTop is
        // 4dp.
        float width = getWidth();
        float height = dp(HEIGHT_DP);
        float innerHeight = dp(INNER_HEIGHT_DP);
        float innerTop = (height - innerHeight) * 0.5f;

        // The panel shift and press scale apply only to the container layers. They are undone
        // before the selector is drawn, because getSelectorWorldLeft already includes panelOffset.
        int save = canvas.save();
        canvas.translate(panelOffset, 0f);
        canvas.scale(selfScale, selfScale, width * 0.5f, height * 0.5f);

        // Drawn first so the glass and tint cover the shadow's inner area.
        drawOuterShadow(canvas, mContainerShadowNode, 0f, 0f, width, height, 1f);

        // Captures the backdrop around the bar's current shifted position, shrunk by 1/selfScale.
        // The canvas scale applied above enlarges it again, so the backdrop stays aligned with the
        // screen at scale 1.
        prepareBackdropSource(
                mContainerSource,
                panelOffset,
                0f,
                width,
                height,
                dp(8f),
                true,
                selfScale,
                selfScale,
                0f
        );
        // The bar refracts in a 24dp edge band with a 24dp maximum shift and no dispersion. A zero
        // pad here means the texture matches the bar exactly.
        prepareGlassNode(mContainerGlass, mContainerSource, mContainerShader, width, height, dp(24f), dp(24f), false, 0f);
        drawNodeClippedCapsule(canvas, mContainerGlass, 0f, 0f, width, height);

        // The 40 percent container tint sits over the refracted backdrop and under the tabs.
        drawSurface(canvas, 0f, 0f, width, height, getContainerColor());
        // A glow centred on the selector that fades in while the selector is held.
        drawInteractiveHighlight(
                canvas,
                mInteractiveShaderVisible,
                width,
                height,
                getInteractiveLocalCenterX(panelOffset),
                height * 0.5f,
                mInteractivePress.value,
                0f,
                0f
        );
        // The tabs themselves are drawn after the tint and glow so the glass does not cover them.
        drawVisibleChildren(canvas);
        drawEdgeHighlight(canvas, mEdgeShaderVisible, 0f, 0f, width, height, 1f);

        canvas.restoreToCount(save);

        // The hidden composite must be recorded before prepareSelectorSource, which draws it into
        // the selector's source.
        prepareHiddenComposite(panelOffset, pressAmount, width, innerHeight, innerTop);

        float selectorLeft = getSelectorWorldLeft(panelOffset);
        float selectorWidth = mTabWidth;
        // The velocity spring is in tab spans per second, divided by 10 here. For example, a value
        // of 2 gives stretchX 0.15 and stretchY 0.05, so scaleX becomes scale/0.85 (about 1.18
        // times) and scaleY becomes scale*0.95. The ±0.2 clamps bound the width factor between
        // 1/1.2 and 1/0.8.
        float velocityScaled = mVelocityValue.value / 10f;
        float stretchX = clamp(velocityScaled * 0.75f, -0.2f, 0.2f);
        float stretchY = clamp(velocityScaled * 0.25f, -0.2f, 0.2f);
        float selectorScaleX = mScaleX.value / (1f - stretchX);
        float selectorScaleY = mScaleY.value * (1f - stretchY);
        float selectorShaderPad = dp(SELECTOR_SAMPLE_PAD_DP);

        // The selector's source is the backdrop around the selector plus the tinted tab layer on
        // top. Both are shrunk by the selector's scale so they line up after the canvas scale
        // below.
        prepareSelectorSource(
                selectorLeft,
                innerTop,
                selectorWidth,
                innerHeight,
                innerTop,
                selectorScaleX,
                selectorScaleY,
                selectorShaderPad
        );

        // Refraction grows with press. At press 0 both values are zero, so prepareGlassNode skips
        // the shader and the selector shows its source unrefracted. At full press the band is 10dp
        // and the shift 14dp, with dispersion.
        prepareGlassNode(
                mSelectorGlass,
                mSelectorSource,
                mSelectorShader,
                selectorWidth,
                innerHeight,
                dp(10f) * pressAmount,
                dp(14f) * pressAmount,
                true,
                selectorShaderPad
        );

        // Scales around the selector's centre, so the shadow, glass, tints, edge and inner shadow
        // all grow together.
        int selectorSave = canvas.save();
        canvas.scale(
                selectorScaleX,
                selectorScaleY,
                selectorLeft + selectorWidth * 0.5f,
                innerTop + innerHeight * 0.5f
        );

        drawOuterShadow(canvas, mSelectorShadowNode, selectorLeft, innerTop, selectorWidth, innerHeight, pressAmount);
        drawPaddedNodeClippedCapsule(canvas, mSelectorGlass, selectorLeft, innerTop, selectorWidth, innerHeight, selectorShaderPad);

        // The resting selector carries a 10 percent tint, dark in light theme and light in dark
        // theme, which fades to zero as press reaches 1.
        int selectorTintColor = isLightTheme()
                ? colorWithAlpha(0xFF000000, 0.1f * (1f - pressAmount))
                : colorWithAlpha(0xFFFFFFFF, 0.1f * (1f - pressAmount));

        drawSurface(canvas, selectorLeft, innerTop, selectorWidth, innerHeight, selectorTintColor);
        // A 3 percent dark wash that appears as the press grows; drawSurface skips it at press 0.
        drawSurface(canvas, selectorLeft, innerTop, selectorWidth, innerHeight,
                colorWithAlpha(0xFF000000, 0.03f * pressAmount));

        // The edge highlight and inner shadow both scale with press, so a resting selector has
        // neither.
        drawEdgeHighlight(canvas, mEdgeShaderSelector, selectorLeft, innerTop, selectorWidth, innerHeight, pressAmount);
        drawInnerShadow(canvas, selectorLeft, innerTop, selectorWidth, innerHeight, pressAmount);

        canvas.restoreToCount(selectorSave);
    }

    /**
     * Records the tab row, tinted with the accent colour, over its own refracted backdrop into a
     * texture the size of the slot row. It is visible only where the selector draws it.
     */
    private void prepareHiddenComposite(float panelOffset, float pressAmount, float width, float height, float innerTop) {
        int texW = Math.max(1, (int) Math.ceil(width));
        int texH = Math.max(1, (int) Math.ceil(height));
        // Padding shrinks as press grows: 8dp at rest, and zero once press reaches one third,
        // since 8 minus 24 times 1/3 is 0.
        float hiddenShaderPad = Math.max(0f, dp(8f) - dp(SELECTOR_SAMPLE_PAD_DP) * pressAmount);

        // Captures the backdrop starting at the slot row's top and not the bar's top, since the
        // composite's y = 0 maps to innerTop in view space.
        prepareBackdropSource(
                mHiddenSource,
                panelOffset,
                innerTop,
                width,
                height,
                dp(8f),
                true,
                1f,
                1f,
                hiddenShaderPad
        );

        // Refraction scales with press, so at rest this glass is a plain copy of the blurred
        // backdrop.
        prepareGlassNode(
                mHiddenGlass,
                mHiddenSource,
                mHiddenShader,
                width,
                height,
                dp(24f) * pressAmount,
                dp(24f) * pressAmount,
                false,
                hiddenShaderPad
        );

        mHiddenComposite.setPosition(0, 0, texW, texH);
        // The composite has no effect of its own. Its refraction happens later through the
        // selector's glass node.
        mHiddenComposite.setRenderEffect(null);

        Canvas canvas = mHiddenComposite.beginRecording(texW, texH);
        int saveCount = canvas.save();
        // Applies the same sideways shift as the bar, so the tinted tabs line up with the visible
        // ones during a drag.
        canvas.translate(panelOffset, 0f);

        canvas.save();
        clipCapsule(canvas, 0f, 0f, width, height);
        // Steps back by the padding so the glass texture's padded margin falls outside the clip
        // and its centre lands on the capsule.
        canvas.translate(-hiddenShaderPad, -hiddenShaderPad);
        canvas.drawRenderNode(mHiddenGlass);
        canvas.restore();

        drawSurface(canvas, 0f, 0f, width, height, getContainerColor());

        // SRC_IN on the layer keeps each tab pixel's alpha but replaces its colour with the
        // accent, so icons and labels appear in the accent colour inside the selector.
        mTintLayerPaint.setColorFilter(new PorterDuffColorFilter(getAccentColor(), PorterDuff.Mode.SRC_IN));
        int checkpoint = canvas.saveLayer(0f, 0f, width, height, mTintLayerPaint);

        float zoomScale = lerp(1f, 1.2f, pressAmount);
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            float left = child.getLeft();
            // Shifted up by innerTop because this texture starts at the slot row.
            float top = child.getTop() - innerTop;
            float centerX = left + child.getWidth() * 0.5f;
            float centerY = top + child.getHeight() * 0.5f;

            int cs = canvas.save();
            // The clip is applied before the zoom, so a 1.2x zoomed tab stays inside its own
            // slot's capsule.
            clipCapsule(canvas, left, top, child.getWidth(), child.getHeight());
            canvas.scale(zoomScale, zoomScale, centerX, centerY);
            // The scale pivot is given in row coordinates, so the translate to the child's origin
            // comes after the scale. child.draw then paints in the child's own coordinates.
            canvas.translate(left, top);
            child.draw(canvas);
            canvas.restoreToCount(cs);
        }

        canvas.restoreToCount(checkpoint);
        mTintLayerPaint.setColorFilter(null);
        // The edge highlight is drawn after the tint layer is restored, so it stays white and is
        // not accent coloured.
        drawEdgeHighlight(canvas, mEdgeShaderHidden, 0f, 0f, width, height, pressAmount);

        canvas.restoreToCount(saveCount);
        mHiddenComposite.endRecording();
    }

    private void prepareSelectorSource(
            float localLeft,
            float localTop,
            float width,
            float height,
            float innerTop,
            float selfScaleX,
            float selfScaleY,
            float shaderPad
    ) {
        // The texture is the selector size plus padding on every side. Its centre (targetCenter)
        // stands for the selector's centre in view space (virtualCenter).
        float pad = Math.max(0f, shaderPad);
        int texW = Math.max(1, (int) Math.ceil(width + pad * 2f));
        int texH = Math.max(1, (int) Math.ceil(height + pad * 2f));
        mSelectorSource.setPosition(0, 0, texW, texH);
        mSelectorSource.setRenderEffect(null);

        Canvas canvas = mSelectorSource.beginRecording(texW, texH);
        float targetCenterX = pad + width * 0.5f;
        float targetCenterY = pad + height * 0.5f;
        float virtualCenterX = localLeft + width * 0.5f;
        float virtualCenterY = localTop + height * 0.5f;
        drawBackdropMapped(canvas, targetCenterX, targetCenterY, virtualCenterX, virtualCenterY, selfScaleX, selfScaleY);

        int save = canvas.save();
        canvas.translate(targetCenterX, targetCenterY);
        // Uses the same inverse scale and the same 0.001 floor as drawBackdropMapped, so the tab
        // layer and the backdrop line up in this texture.
        canvas.scale(1f / Math.max(0.001f, selfScaleX), 1f / Math.max(0.001f, selfScaleY));
        canvas.translate(-virtualCenterX, -virtualCenterY);
        // The composite's origin sits at innerTop in view space, so it is moved down by that
        // amount before drawing.
        canvas.translate(0f, innerTop);
        canvas.drawRenderNode(mHiddenComposite);
        canvas.restoreToCount(save);

        mSelectorSource.endRecording();
    }

    private void prepareBackdropSource(
            RenderNode source,
            float localLeft,
            float localTop,
            float width,
            float height,
            float blurRadius,
            boolean vibrant,
            float selfScaleX,
            float selfScaleY,
            float shaderPad
    ) {
        // Padding below zero is treated as zero. The texture is at least 1px on each side, since a
        // RenderNode cannot record a zero-sized canvas.
        float pad = Math.max(0f, shaderPad);
        int texW = Math.max(1, (int) Math.ceil(width + pad * 2f));
        int texH = Math.max(1, (int) Math.ceil(height + pad * 2f));
        source.setPosition(0, 0, texW, texH);
        // Clears last frame's effect before recording, so the effect chain below is rebuilt each
        // time.
        source.setRenderEffect(null);

        Canvas canvas = source.beginRecording(texW, texH);
        float targetCenterX = pad + width * 0.5f;
        float targetCenterY = pad + height * 0.5f;
        float virtualCenterX = localLeft + width * 0.5f;
        float virtualCenterY = localTop + height * 0.5f;
        drawBackdropMapped(canvas, targetCenterX, targetCenterY, virtualCenterX, virtualCenterY, selfScaleX, selfScaleY);
        source.endRecording();

        RenderEffect effect = null;
        // When both are present, the blur takes the vibrancy effect as its input, so colours are
        // saturated first and then blurred. With vibrant false and a zero radius no effect is set.
        if (vibrant) {
            effect = RenderEffect.createColorFilterEffect(createVibrancyFilter());
        }
        if (blurRadius > 0f) {
            if (effect == null) {
                // CLAMP tiling repeats the edge pixels, so the blur does not fade to transparent
                // at the texture border.
                effect = RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP);
            } else {
                effect = RenderEffect.createBlurEffect(blurRadius, blurRadius, effect, Shader.TileMode.CLAMP);
            }
        }
        source.setRenderEffect(effect);
    }

    private void prepareGlassNode(
            RenderNode glass,
            RenderNode source,
            RuntimeShader shader,
            float width,
            float height,
            float refractionHeight,
            float refractionAmount,
            boolean usePerfectDispersion,
            float shaderPad
    ) {
        // Uses the same padded size as the source, so the source node fills this node one to one.
        float pad = Math.max(0f, shaderPad);
        int texW = Math.max(1, (int) Math.ceil(width + pad * 2f));
        int texH = Math.max(1, (int) Math.ceil(height + pad * 2f));
        glass.setPosition(0, 0, texW, texH);

        // Below about 0.001 the shader is left off entirely, which also avoids dividing by a
        // near-zero refractionHeight inside the shader.
        if (refractionHeight > 0.001f && refractionAmount > 0.001f) {
            // Equal corner radii of half the height make the shape a capsule.
            float radius = height * 0.5f;
            shader.setFloatUniform("size", width, height);
            // The negative pad moves the shape's centre to the middle of the padded texture.
            shader.setFloatUniform("offset", -pad, -pad);
            shader.setFloatUniform("cornerRadii", radius, radius, radius, radius);
            shader.setFloatUniform("refractionHeight", Math.max(0.001f, refractionHeight));
            // The amount is negated so the sample point moves against the outward gradient. Edge
            // pixels then show content from further inside the shape, which gives a lens-like
            // look.
            shader.setFloatUniform("refractionAmount", -Math.max(0f, refractionAmount));
            shader.setFloatUniform("depthEffect", 0f);
            // Only the dispersion shader declares chromaticAberration, and setting a uniform a
            // shader does not declare throws. This flag must therefore match the shader passed in.
            if (usePerfectDispersion) {
                shader.setFloatUniform("chromaticAberration", 1f);
            }
            glass.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"));
        } else {
            glass.setRenderEffect(null);
        }

        Canvas canvas = glass.beginRecording(texW, texH);
        canvas.drawRenderNode(source);
        glass.endRecording();
    }

    /**
     * Draws the backdrop so that a point p in view space lands at target + (p - virtual) / scale.
     * This maps a region centred on virtualCenter into a texture centred on targetCenter, shrunk
     * by scale. The 0.001 floor keeps the inverse scale finite.
     */
    private void drawBackdropMapped(
            Canvas canvas,
            float targetCenterX,
            float targetCenterY,
            float virtualCenterX,
            float virtualCenterY,
            float scaleX,
            float scaleY
    ) {
        float sx = Math.max(0.001f, scaleX);
        float sy = Math.max(0.001f, scaleY);
        // Set inside try/finally so an exception while drawing the target cannot leave the flag
        // stuck, which would leave the view drawing plain children only.
        mCapturingBackdrop = true;
        try {
            int save = canvas.save();
            canvas.translate(targetCenterX, targetCenterY);
            canvas.scale(1f / sx, 1f / sy);
            canvas.translate(-virtualCenterX, -virtualCenterY);
            if (mCustomGlassBitmap != null) {
                if (mBitmapIsFullScreen) {
                    // A full-screen bitmap is window-aligned, so shifting by this view's window
                    // location brings the matching part under the view.
                    getLocationInWindow(mSelfLocation);
                    canvas.translate(-mSelfLocation[0], -mSelfLocation[1]);
                    canvas.drawBitmap(mCustomGlassBitmap, 0f, 0f, null);
                } else {
                    // A bitmap that is not full-screen is stretched over this view's own bounds,
                    // whatever its pixel size.
                    mTmpRect.set(0f, 0f, getWidth(), getHeight());
                    canvas.drawBitmap(mCustomGlassBitmap, null, mTmpRect, null);
                }
            } else if (mTargetContentView != null && mTargetContentView != this) {
                getLocationInWindow(mSelfLocation);
                mTargetContentView.getLocationInWindow(mTargetLocation);
                // Moves the target by the difference between the two window locations, so it is
                // drawn where it appears on screen relative to this view. Drawing itself is
                // skipped when the target is this view, which would recurse.
                canvas.translate(mTargetLocation[0] - mSelfLocation[0], mTargetLocation[1] - mSelfLocation[1]);
                mTargetContentView.draw(canvas);
            }
            canvas.restoreToCount(save);
        } finally {
            mCapturingBackdrop = false;
        }
    }

    private void drawBackdropInto(Canvas canvas, float left, float top, float expectedWidth, float expectedHeight) {
        mCapturingBackdrop = true;
        try {
            if (mCustomGlassBitmap != null) {
                if (mBitmapIsFullScreen) {
                    getLocationInWindow(mSelfLocation);
                    canvas.save();
                    canvas.translate(-(mSelfLocation[0] + left), -(mSelfLocation[1] + top));
                    canvas.drawBitmap(mCustomGlassBitmap, 0f, 0f, null);
                    canvas.restore();
                } else {
                    canvas.save();
                    canvas.translate(-left, -top);
                    mTmpRect.set(0f, 0f, getWidth(), getHeight());
                    canvas.drawBitmap(mCustomGlassBitmap, null, mTmpRect, null);
                    canvas.restore();
                }
            } else if (mTargetContentView != null && mTargetContentView != this) {
                getLocationInWindow(mSelfLocation);
                mTargetContentView.getLocationInWindow(mTargetLocation);
                canvas.save();
                canvas.translate(-(mSelfLocation[0] + left - mTargetLocation[0]), -(mSelfLocation[1] + top - mTargetLocation[1]));
                mTargetContentView.draw(canvas);
                canvas.restore();
            }
        } finally {
            mCapturingBackdrop = false;
        }
    }

    /**
     * drawChild applies each child's position and view transforms; child.draw, used in the
     * composite, does not.
     */
    private void drawVisibleChildren(Canvas canvas) {
        long drawingTime = getDrawingTime();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            drawChild(canvas, child, drawingTime);
        }
    }

    private void drawNodeClippedCapsule(Canvas canvas, RenderNode node, float left, float top, float width, float height) {
        int save = canvas.save();
        clipCapsule(canvas, left, top, width, height);
        canvas.translate(left, top);
        canvas.drawRenderNode(node);
        canvas.restoreToCount(save);
    }

    private void drawPaddedNodeClippedCapsule(Canvas canvas, RenderNode node, float left, float top, float width, float height, float shaderPad) {
        int save = canvas.save();
        clipCapsule(canvas, left, top, width, height);
        // The padded node holds shaderPad of extra margin, so it is moved up and left by that
        // amount to line its centre up with the clip.
        canvas.translate(left - shaderPad, top - shaderPad);
        canvas.drawRenderNode(node);
        canvas.restoreToCount(save);
    }

    private void clipCapsule(Canvas canvas, float left, float top, float width, float height) {
        // A radius of half the height gives full semicircle ends. This clip is intersected with
        // the current clip, so callers wrap it in save and restore.
        float radius = height * 0.5f;
        mTmpRect.set(left, top, left + width, top + height);
        mTmpClipPath.rewind();
        mTmpClipPath.addRoundRect(mTmpRect, radius, radius, Path.Direction.CW);
        canvas.clipPath(mTmpClipPath);
    }

    private void drawSurface(Canvas canvas, float left, float top, float width, float height, int colorARGB) {
        // Fully transparent colours are skipped. The blend mode is reset because this paint is
        // shared between calls.
        if (Color.alpha(colorARGB) == 0) return;
        mSurfacePaint.setColor(colorARGB);
        mSurfacePaint.setStyle(Paint.Style.FILL);
        mSurfacePaint.setBlendMode(null);
        float radius = height * 0.5f;
        mTmpRect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(mTmpRect, radius, radius, mSurfacePaint);
    }

    private void drawInteractiveHighlight(Canvas canvas, RuntimeShader shader, float width, float height, float centerX, float centerY, float alpha, float shaderPad, float shaderLocalTop) {
        float safeAlpha = clamp01(alpha);
        if (safeAlpha <= 0.0001f) return;

        int save = canvas.save();
        clipCapsule(canvas, 0f, 0f, width, height);

        // The gradient radius is 1.5 times the shorter side, 96dp for a 64dp bar. The centre is
        // clamped into the bar, so a glow centre dragged past an end stays at that end.
        float radius = Math.min(width, height) * 1.5f;
        float localCenterX = clamp(centerX, 0f, width);
        float localCenterY = clamp(centerY, 0f, height);

        mInteractiveBasePaint.setShader(null);
        mInteractiveBasePaint.setStyle(Paint.Style.FILL);
        mInteractiveBasePaint.setBlendMode(null);
        // The flat wash and the radial gradient are separate layers: the wash brightens the whole
        // bar slightly and the gradient adds a soft spot at the selector.
        mInteractiveBasePaint.setColor(colorWithAlpha(0xFFFFFFFF, WHOLE_BAR_ALPHA * safeAlpha));
        canvas.drawRect(0f, 0f, width, height, mInteractiveBasePaint);

        RadialGradient gradient = new RadialGradient(
                localCenterX,
                localCenterY,
                radius,
                new int[]{
                        colorWithAlpha(0xFFFFFFFF, CENTER_GLOW_ALPHA * safeAlpha),
                        colorWithAlpha(0xFFFFFFFF, 0.0077f * safeAlpha),
                        0
                },
                new float[]{0f, 0.52f, 1f},
                Shader.TileMode.CLAMP
        );

        mInteractivePaint.setShader(gradient);
        mInteractivePaint.setStyle(Paint.Style.FILL);
        mInteractivePaint.setBlendMode(null);
        canvas.drawRect(0f, 0f, width, height, mInteractivePaint);
        mInteractivePaint.setShader(null);

        canvas.restoreToCount(save);
    }

    private void drawEdgeHighlight(Canvas canvas, RuntimeShader shader, float left, float top, float width, float height, float strength) {
        float safeStrength = clamp01(strength);
        // Strength is clamped to 0..1. Near zero nothing is drawn, which keeps a resting selector
        // free of edge lines.
        if (safeStrength <= 0.0001f) return;

        float radius = height * 0.5f;
        float angle = (float) Math.toRadians(45f);
        float falloff = 1f;

        shader.setFloatUniform("size", width, height);
        shader.setFloatUniform("cornerRadii", radius, radius, radius, radius);
        shader.setColorUniform("color", colorWithAlpha(0xFFFFFFFF, EDGE_ALPHA * safeStrength));
        shader.setFloatUniform("angle", angle);
        shader.setFloatUniform("falloff", falloff);

        mEdgePaint.setShader(shader);
        // The stroke is centred on the outline and the clip below removes its outer half, leaving
        // a thin inner rim at least 1px wide and softened by a small blur.
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mEdgePaint.setStrokeWidth(Math.max(1f, dp(0.5f)));
        mEdgePaint.setMaskFilter(new BlurMaskFilter(dp(0.18f), BlurMaskFilter.Blur.NORMAL));
        mEdgePaint.setBlendMode(null);

        int save = canvas.save();
        clipCapsule(canvas, left, top, width, height);
        canvas.translate(left, top);
        mTmpRect.set(0f, 0f, width, height);
        canvas.drawRoundRect(mTmpRect, radius, radius, mEdgePaint);
        canvas.restoreToCount(save);

        mEdgePaint.setShader(null);
        mEdgePaint.setMaskFilter(null);
    }

    private void drawOuterShadow(Canvas canvas, RenderNode node, float left, float top, float width, float height, float alpha) {
        float safeAlpha = clamp01(alpha);
        // The negated comparison also rejects NaN, which clamp01 passes through unchanged. The
        // node fields exist only when mRuntimeSupported is true.
        if (!(safeAlpha > 0.0001f) || !mRuntimeSupported) return;

        float radius = dp(24f);
        float dy = dp(4f);
        // Padding of twice the blur radius, 48dp, keeps the blur's tail inside the texture. The
        // height also adds the 4dp downward offset.
        float pad = radius * 2f;

        int texW = Math.max(1, (int) Math.ceil(width + pad * 2f));
        int texH = Math.max(1, (int) Math.ceil(height + pad * 2f + Math.abs(dy)));
        node.setPosition(0, 0, texW, texH);
        node.setRenderEffect(null);

        Canvas recordingCanvas = node.beginRecording(texW, texH);

        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setBlendMode(null);
        mShadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        mShadowPaint.setColor(colorWithAlpha(0xFF000000, 0.1f * safeAlpha));

        float r = height * 0.5f;
        // The shadow shape is drawn 4dp lower than the capsule, at 10 percent black scaled by
        // alpha.
        mTmpRect.set(pad, pad + dy, pad + width, pad + dy + height);
        recordingCanvas.drawRoundRect(mTmpRect, r, r, mShadowPaint);

        // Cut the shape itself out so only the surrounding shadow remains
        mClearPaint.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mClearPaint.setBlendMode(BlendMode.CLEAR);
        // The clear is not offset, so exactly the capsule's own area is emptied and no shadow
        // shows through the translucent glass.
        mTmpRect.set(pad, pad, pad + width, pad + height);
        recordingCanvas.drawRoundRect(mTmpRect, r, r, mClearPaint);

        mShadowPaint.setMaskFilter(null);
        node.endRecording();

        int save = canvas.save();
        // Shifts back by the padding so the recorded capsule lands at left, top.
        canvas.translate(left - pad, top - pad);
        canvas.drawRenderNode(node);
        canvas.restoreToCount(save);
    }

    private void drawInnerShadow(Canvas canvas, float left, float top, float width, float height, float opacity) {
        float safeOpacity = clamp01(opacity);
        if (!(safeOpacity > 0.0001f) || !mRuntimeSupported) return;

        // The blur radius grows with opacity: 8dp at full press. Zero opacity or a tiny radius
        // draws nothing.
        float shadowBlur = dp(8f) * safeOpacity;
        if (shadowBlur <= 0.001f) return;

        int texW = Math.max(1, (int) Math.ceil(width));
        int texH = Math.max(1, (int) Math.ceil(height));
        mInnerShadowNode.setPosition(0, 0, texW, texH);
        // DECAL tiling treats pixels outside the texture as transparent, so the blurred crescent
        // fades out instead of smearing edge pixels.
        mInnerShadowNode.setRenderEffect(RenderEffect.createBlurEffect(shadowBlur, shadowBlur, Shader.TileMode.DECAL));

        Canvas recordCanvas = mInnerShadowNode.beginRecording(texW, texH);
        int save1 = recordCanvas.save();

        clipCapsule(recordCanvas, 0, 0, width, height);

        mShadowPaint.setColor(colorWithAlpha(0xFF000000, 0.15f * safeOpacity));
        mShadowPaint.setStyle(Paint.Style.FILL);
        mTmpRect.set(0, 0, width, height);
        recordCanvas.drawRoundRect(mTmpRect, height * 0.5f, height * 0.5f, mShadowPaint);

        recordCanvas.save();
        // Clearing the same capsule shifted down by the blur amount leaves only a crescent along
        // the top, for example an 8dp band at full press. The blur then softens it into a shadow
        // falling from the top edge.
        recordCanvas.translate(0, shadowBlur);

        mClearPaint.setStyle(Paint.Style.FILL);
        // This code runs only when mRuntimeSupported is true, which implies API 33, so BlendMode
        // needs no version check here.
        mClearPaint.setBlendMode(BlendMode.CLEAR);
        recordCanvas.drawRoundRect(mTmpRect, height * 0.5f, height * 0.5f, mClearPaint);
        recordCanvas.restore(); // Restore offset

        recordCanvas.restoreToCount(save1); // Restore clip
        mInnerShadowNode.endRecording();

        int save2 = canvas.save();
        // The crescent is clipped to the selector capsule so its blur does not leak outside the
        // selector.
        clipCapsule(canvas, left, top, width, height);
        canvas.translate(left, top);
        canvas.drawRenderNode(mInnerShadowNode);
        canvas.restoreToCount(save2);
    }

    private void drawFallbackVersion(Canvas canvas, float panelOffset, float pressAmount, float selfScale) {
        float width = getWidth();
        // Unlike the runtime path, the height here is capped by the real view height, so a short
        // bar still draws within its bounds.
        float height = Math.min(getHeight(), dp(HEIGHT_DP));
        float innerHeight = Math.min(dp(INNER_HEIGHT_DP), height);
        float innerTop = (height - innerHeight) * 0.5f;

        int save = canvas.save();
        canvas.translate(panelOffset, 0f);
        canvas.scale(selfScale, selfScale, width * 0.5f, height * 0.5f);

        mFallbackPaint.setStyle(Paint.Style.FILL);
        mFallbackPaint.setColor(getContainerColor());
        mTmpRect.set(0f, 0f, width, height);
        canvas.drawRoundRect(mTmpRect, height * 0.5f, height * 0.5f, mFallbackPaint);

        drawVisibleChildren(canvas);

        canvas.restoreToCount(save);

        // The selector uses the same position and stretch maths as the runtime path, so both modes
        // move identically.
        float selectorLeft = getSelectorWorldLeft(panelOffset);
        float selectorWidth = mTabWidth;
        float velocityScaled = mVelocityValue.value / 10f;
        float stretchX = clamp(velocityScaled * 0.75f, -0.2f, 0.2f);
        float stretchY = clamp(velocityScaled * 0.25f, -0.2f, 0.2f);
        float selectorScaleX = mScaleX.value / (1f - stretchX);
        float selectorScaleY = mScaleY.value * (1f - stretchY);

        int s = canvas.save();
        canvas.scale(selectorScaleX, selectorScaleY, selectorLeft + selectorWidth * 0.5f, innerTop + innerHeight * 0.5f);

        // In light theme the fallback tint eases from 10 to 3 percent black with press, while dark
        // theme fades from 10 percent white to nothing.
        int tintColor = isLightTheme()
                ? colorWithAlpha(0xFF000000, lerp(0.1f, 0.03f, pressAmount))
                : colorWithAlpha(0xFFFFFFFF, 0.1f * (1f - pressAmount));

        mFallbackPaint.setColor(tintColor);
        mTmpRect.set(selectorLeft, innerTop, selectorLeft + selectorWidth, innerTop + innerHeight);
        canvas.drawRoundRect(mTmpRect, innerHeight * 0.5f, innerHeight * 0.5f, mFallbackPaint);

        canvas.restoreToCount(s);
    }

    /**
     * Always intercepts, so child tabs never receive touches and every gesture is handled by
     * onTouchEvent below.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getChildCount();
        // With no tabs the view gives the event to the default View handling.
        if (count <= 0) return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Only the first pointer is tracked. A later ACTION_POINTER_DOWN is consumed and
                // ignored.
                mPointerId = event.getPointerId(0);
                mLastX = event.getX();
                mLastY = event.getY();
                mDownX = mLastX;
                mDownY = mLastY;
                mMoved = false;
                // Drag mode starts only if the press lands on the selector as currently drawn,
                // including the panel shift but not its scale.
                mDragFromSelector = isPointInsideDisplayedSelector(mDownX, mDownY);

                if (mDragFromSelector) {
                    pressSelector();
                    mInteractivePress.setTarget(1f);
                    ensureAnimation();
                }

                ViewParent parent = getParent();
                // While dragging the selector, ancestors such as a scroll container are asked not
                // to steal the gesture. A tap elsewhere leaves them free to intercept.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(mDragFromSelector);
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mPointerId);
                // Falls back to pointer 0 if the tracked pointer is no longer in the event.
                if (index < 0) index = 0;
                float x = event.getX(index);
                float y = event.getY(index);
                float dx = x - mLastX;
                float dy = y - mLastY;

                if (!mMoved) {
                    float mx = x - mDownX;
                    float my = y - mDownY;
                    // Compares squared distances to avoid a square root. Once the slop is
                    // exceeded, mMoved stays true for the rest of the gesture.
                    mMoved = mx * mx + my * my > mTouchSlop * mTouchSlop;
                }

                if (mDragFromSelector) {
                    float direction = isRtl() ? -1f : 1f;
                    float maxIndex = Math.max(0f, count - 1f);
                    // Finger movement converts to tab units. For example, 44px on 88px slots moves
                    // the target by half a tab, and RTL reverses the direction. The clamp keeps
                    // the target between the first and last tab.
                    mSelectorTarget += (dx / Math.max(1f, mTabWidth)) * direction;
                    mSelectorTarget = clamp(mSelectorTarget, 0f, maxIndex);
                    mSelectorValue.setTarget(mSelectorTarget);
                    // The raw offset follows the finger with no spring lag. getPanelOffset keeps
                    // the visible shift within a few dp however far the finger goes.
                    mPanelRawOffset.snapTo(mPanelRawOffset.value + dx);
                    ensureAnimation();
                }

                mLastX = x;
                mLastY = y;
                return true;
            }

            case MotionEvent.ACTION_UP: {
                float x = event.getX();
                float y = event.getY();
                // Releasing a drag commits the nearest tab. A release without movement is a tap,
                // hit-tested with the panel shift removed. A moved gesture that did not start on
                // the selector selects nothing.
                if (mDragFromSelector) finishSelectorDrag();
                else if (!mMoved) {
                    int index = hitTestTab(x - getPanelOffset(), y);
                    if (index >= 0) {
                        animateSelectionTo(index, true);
                        performClick();
                    }
                }
                resetTouch();
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still settles on the nearest tab and notifies, just as a
                // release does.
                if (mDragFromSelector) finishSelectorDrag();
                resetTouch();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Runs the base click handling, such as the click listener and accessibility event, and
        // then reports the click as handled.
        super.performClick();
        return true;
    }

    private void resetTouch() {
        ViewParent parent = getParent();
        // Undoes the disallow-intercept request from ACTION_DOWN so ancestors regain normal
        // interception.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        mPointerId = MotionEvent.INVALID_POINTER_ID;
        mMoved = false;
        mDragFromSelector = false;
    }

    private void pressSelector() {
        // Clears any pending release, so a new press is not shrunk back by the previous
        // selection's release step.
        mReleasePending = false;
        mPressProgress.setTarget(1f);
        mScaleX.setTarget(PRESSED_SCALE);
        mScaleY.setTarget(PRESSED_SCALE);
    }

    private void finishSelectorDrag() {
        // Rounds the spring's target rather than its current value, so 1.6 commits tab 2 even if
        // the selector lags behind. The result is clamped to a real tab.
        int nearestIndex = Math.round(mSelectorValue.target);
        nearestIndex = Math.max(0, Math.min(getChildCount() - 1, nearestIndex));
        mSelectorTarget = nearestIndex;
        mSelectorValue.setTarget(nearestIndex);
        mPanelRawOffset.setTarget(0f);
        mVelocityValue.setTarget(0f);
        mInteractivePress.setTarget(0f);
        // The pressed look stays until the selector nears its slot; FrameAnimator then starts the
        // shrink.
        mReleasePending = true;
        setSelectedIndexInternal(nearestIndex, true);
        ensureAnimation();
    }

    private int hitTestTab(float x, float y) {
        float padding = dp(H_PADDING_DP);
        float top = (getHeight() - dp(INNER_HEIGHT_DP)) * 0.5f;
        // Rejects points outside the slot row vertically or within the side padding, returning -1.
        if (y < top || y > top + dp(INNER_HEIGHT_DP)) return -1;
        if (x < padding || x > getWidth() - padding) return -1;

        // Truncation picks the slot. For example, x = 100 with 12px padding and 88px slots gives
        // 88/88 = 1, so slot 1, which in RTL with four tabs maps to tab 2. The clamp handles x
        // exactly at the right inner edge, which would otherwise give index count.
        int index = (int) ((x - padding) / Math.max(1f, mTabWidth));
        index = Math.max(0, Math.min(getChildCount() - 1, index));
        return isRtl() ? getChildCount() - 1 - index : index;
    }

    private boolean isPointInsideDisplayedSelector(float x, float y) {
        float panelOffset = getPanelOffset();
        float left = getSelectorWorldLeft(panelOffset);
        float top = (getHeight() - dp(INNER_HEIGHT_DP)) * 0.5f;
        float height = dp(INNER_HEIGHT_DP);
        // The hit box is the resting slot size. It ignores the selector's current scale and
        // stretch.
        return x >= left && x <= left + mTabWidth && y >= top && y <= top + height;
    }

    private void animateSelectionTo(int index, boolean animate) {
        int count = getChildCount();
        if (count <= 0) return;
        // Out-of-range indices are clamped rather than rejected, so -3 selects tab 0.
        index = Math.max(0, Math.min(count - 1, index));
        // A programmatic or tap selection also plays the press animation, which is released once
        // the selector comes close to the target.
        pressSelector();
        mSelectorTarget = index;
        mSelectorValue.setTarget(index);
        mVelocityValue.setTarget(0f);
        mPanelRawOffset.setTarget(0f);
        mReleasePending = true;
        setSelectedIndexInternal(index, animate);
        ensureAnimation();
    }

    private void setSelectedIndexInternal(int index, boolean notify) {
        // The listener fires only on an actual change and only when notify is true.
        boolean changed = mSelectedIndex != index;
        mSelectedIndex = index;
        if (changed && notify && mOnTabSelectedListener != null) {
            mOnTabSelectedListener.onTabSelected(index);
        }
    }

    private void clampSelectionToChildren(boolean animate) {
        int count = getChildCount();
        // With no tabs, everything resets to 0 immediately so later additions start from the first
        // tab.
        if (count <= 0) {
            mSelectedIndex = 0;
            mSelectorTarget = 0f;
            mSelectorValue.snapTo(0f);
            return;
        }
        mSelectedIndex = Math.max(0, Math.min(count - 1, mSelectedIndex));
        mSelectorTarget = mSelectedIndex;
        if (animate) mSelectorValue.setTarget(mSelectedIndex);
        else mSelectorValue.snapTo(mSelectedIndex);
    }

    private void ensureAnimation() {
        // Posts the callback only once per run. The zeroed timestamp makes the first frame use a
        // 1/60 s step. Every call invalidates, even when a run is already active.
        if (!mAnimating) {
            mAnimating = true;
            mLastFrameNanos = 0L;
            Choreographer.getInstance().postFrameCallback(mFrameCallback);
        }
        invalidate();
    }

    private float getSelectorWorldLeft(float panelOffset) {
        float padding = dp(H_PADDING_DP);
        float visualIndex = mSelectorValue.value;
        // In LTR the left edge is padding plus index times slot width. In RTL it mirrors from the
        // right. For example, width 1080, padding 12 and 264px slots at index 1 give 276 in LTR
        // and 540 in RTL.
        float localLeft = isRtl() ? getWidth() - padding - (visualIndex + 1f) * mTabWidth : padding + visualIndex * mTabWidth;
        return localLeft + panelOffset;
    }

    private float getInteractiveLocalCenterX(float panelOffset) {
        // The glow centre follows the fractional selector position, so it slides with the
        // animation.
        float worldCenter = isRtl()
                ? getWidth() - (mSelectorValue.value + 0.5f) * mTabWidth
                : (mSelectorValue.value + 0.5f) * mTabWidth;
        return worldCenter + panelOffset;
    }

    private float getPanelOffset() {
        float width = Math.max(1f, getWidth());
        // The raw drag is taken as a fraction of the width, clamped to ±1, eased, and scaled to at
        // most 4dp. For example, a 540px drag on a 1080px bar gives 0.5, which eases to about
        // 0.68, a shift of about 2.7dp.
        float x = clamp(mPanelRawOffset.value / width, -1f, 1f);
        if (x == 0f) return 0f;
        float sign = Math.signum(x);
        return dp(H_PADDING_DP) * sign * easeOut(Math.abs(x));
    }

    private boolean isRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private boolean isLightTheme() {
        if (mForcedLightTheme != null) return mForcedLightTheme;
        // Any night mode other than YES, including undefined, counts as light.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode != Configuration.UI_MODE_NIGHT_YES;
    }

    private int getAccentColor() {
        if (mForcedAccentColor != null) return mForcedAccentColor;
        // Default accents when no override is set, slightly different for light and dark themes.
        return isLightTheme() ? Color.rgb(0, 136, 255) : Color.rgb(0, 145, 255);
    }

    private int getContainerColor() {
        // 整个底部导航栏背景应用 40% 不透明度 (0.4 * 255 ≈ 102)
        return isLightTheme()
                ? Color.argb(Math.round(255 * 0.4f), 250, 250, 250)
                : Color.argb(Math.round(255 * 0.4f), 18, 18, 18);
    }

    /**
     * A standard saturation matrix with luminance weights 0.213, 0.715 and 0.072, which sum to 1.
     * Each colour row then sums to (1 - 1.5) + 1.5 = 1, so greys stay unchanged while colours move
     * 1.5 times further from grey.
     */
    private ColorMatrixColorFilter createVibrancyFilter() {
        float saturation = 1.5f;
        float inv = 1f - saturation;
        float lumR = 0.213f * inv;
        float lumG = 0.715f * inv;
        float lumB = 0.072f * inv;
        return new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                lumR + saturation, lumG, lumB, 0f, 0f,
                lumR, lumG + saturation, lumB, 0f, 0f,
                lumR, lumG, lumB + saturation, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
        }));
    }

    public void addTab(View tabView) {
        // Selection is not re-clamped here. Adding only grows the tab count, so the current index
        // stays valid.
        addView(tabView);
        requestLayout();
    }

    public void addTab(View tabView, int index) {
        addView(tabView, index);
        requestLayout();
    }

    public ImageView addPngTab(String pngPath) {
        return addPngTab(pngPath, 24f);
    }

    public ImageView addPngTab(String pngPath, float iconDp) {
        Bitmap bitmap = decodePngFile(pngPath);
        // A path that fails to decode adds nothing and returns null.
        return bitmap == null ? null : addPngTab(bitmap, iconDp);
    }

    public ImageView addPngTab(Bitmap pngBitmap) {
        return addPngTab(pngBitmap, 24f);
    }

    public ImageView addPngTab(Bitmap pngBitmap, float iconDp) {
        if (pngBitmap == null) return null;
        ImageView imageView = createPngTabImageView(pngBitmap, iconDp);
        addTab(imageView);
        return imageView;
    }

    public ImageView addPngTabResource(int drawableResId) {
        return addPngTabResource(drawableResId, 24f);
    }

    public ImageView addPngTabResource(int drawableResId, float iconDp) {
        Bitmap bitmap;
        try {
            // decodeResource returns null for resources it cannot decode as a bitmap, and any
            // exception is swallowed the same way, so no tab is added.
            bitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
        } catch (Throwable t) {
            bitmap = null;
        }
        return bitmap == null ? null : addPngTab(bitmap, iconDp);
    }

    public boolean setTabPng(int index, String pngPath) {
        return setTabPng(index, pngPath, 24f);
    }

    public boolean setTabPng(int index, String pngPath, float iconDp) {
        Bitmap bitmap = decodePngFile(pngPath);
        return bitmap == null ? false : setTabPng(index, bitmap, iconDp);
    }

    public boolean setTabPng(int index, Bitmap pngBitmap, float iconDp) {
        // Returns false without changing anything for an out-of-range index or a null bitmap.
        if (index < 0 || index >= getChildCount() || pngBitmap == null) return false;
        // The old child's layout params are reused so the replacement takes its place with the
        // same parameters.
        ViewGroup.LayoutParams params = getChildAt(index).getLayoutParams();
        removeViewAt(index);
        ImageView imageView = createPngTabImageView(pngBitmap, iconDp);
        if (params != null) addView(imageView, index, params);
        else addView(imageView, index);
        requestLayout();
        invalidate();
        return true;
    }

    private Bitmap decodePngFile(String pngPath) {
        // A null or empty path, a decode failure or a thrown error all give null.
        if (pngPath == null || pngPath.length() == 0) return null;
        try {
            return BitmapFactory.decodeFile(pngPath);
        } catch (Throwable t) {
            return null;
        }
    }

    private ImageView createPngTabImageView(Bitmap pngBitmap, float iconDp) {
        ImageView imageView = new ImageView(getContext());
        // The icon size is at least 1dp and at least 1px.
        int size = Math.max(1, Math.round(dp(Math.max(1f, iconDp))));
        imageView.setImageBitmap(pngBitmap);
        // Used directly as a tab, this view is measured to its full slot regardless of these
        // params. CENTER_INSIDE then centres the bitmap and only ever shrinks it.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(false);
        // Non-clickable icons leave touch handling to this bar.
        imageView.setClickable(false);
        imageView.setFocusable(false);
        imageView.setLayoutParams(new LayoutParams(size, size));
        return imageView;
    }

    private void updateTabForegroundColors() {
        // Overwrites any colours callers set on tab text and icons with plain black or white for
        // the current theme.
        int color = isLightTheme() ? Color.BLACK : Color.WHITE;
        for (int i = 0; i < getChildCount(); i++) {
            applyForegroundColorRecursive(getChildAt(i), color);
        }
        invalidate();
    }

    private void applyForegroundColorRecursive(View view, int color) {
        if (view == null) return;
        if (view instanceof TextView) ((TextView) view).setTextColor(color);
        // SRC_IN replaces every opaque icon pixel with the colour and keeps its transparency.
        if (view instanceof ImageView) ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyForegroundColorRecursive(group.getChildAt(i), color);
        }
    }

    public void refreshSystemTheme() {
        // Lets callers re-apply theme colours after a theme change that did not reach
        // onConfigurationChanged.
        updateTabForegroundColors();
        invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A forced theme keeps its colours across configuration changes. The redraw still happens
        // either way, since the container colour depends on the theme.
        if (mForcedLightTheme == null) {
            updateTabForegroundColors();
        }
        invalidate();
    }

    public MibaLiquidBottomTab addTabItem(String label, String pngPath) {
        return addTabItem(label, pngPath, 24f, 11f);
    }

    public MibaLiquidBottomTab addTabItem(String label, String pngPath, float iconDp, float textSp) {
        // A path that cannot be decoded gives a text-only tab instead of none.
        return addTabItem(label, decodePngFile(pngPath), iconDp, textSp);
    }

    public MibaLiquidBottomTab addTabItem(String label, Bitmap pngBitmap) {
        return addTabItem(label, pngBitmap, 24f, 11f);
    }

    public MibaLiquidBottomTab addTabItem(String label, Bitmap pngBitmap, float iconDp, float textSp) {
        MibaLiquidBottomTab tab = new MibaLiquidBottomTab(getContext());
        tab.setGravity(Gravity.CENTER);

        // A null bitmap leaves the icon out, so the tab holds only its label.
        if (pngBitmap != null) {
            tab.addView(createPngTabImageView(pngBitmap, iconDp));
        }

        TextView textView = new TextView(getContext());
        textView.setText(label == null ? "" : label);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(1f, textSp));
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setIncludeFontPadding(false);
        // The label gets a theme colour at once, and the recursive pass after adding also tints
        // the icon.
        textView.setTextColor(isLightTheme() ? Color.BLACK : Color.WHITE);
        textView.setClickable(false);
        textView.setFocusable(false);
        tab.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        addTab(tab);
        applyForegroundColorRecursive(tab, isLightTheme() ? Color.BLACK : Color.WHITE);
        return tab;
    }

    public void setTabs(Object tabsTable) {
        setTabs(tabsTable, 24f, 11f);
    }

    /**
     * Reads the table as a flat sequence of name, icon, name, icon. For example, ["Home",
     * "/a.png", "Me", bitmap] gives two tabs. With five entries the last is ignored because the
     * loop needs both i and i + 1 below the length.
     */
    public void setTabs(Object tabsTable, float iconDp, float textSp) {
        clearTabs();
        int length = tableLength(tabsTable);
        for (int i = 0; i + 1 < length; i += 2) {
            Object nameObject = tableValueAt(tabsTable, i);
            Object iconObject = tableValueAt(tabsTable, i + 1);
            // A null name becomes an empty label. Any other non-string value is converted with
            // String.valueOf.
            String name = nameObject == null ? "" : String.valueOf(nameObject);
            if (iconObject instanceof Bitmap) {
                addTabItem(name, (Bitmap) iconObject, iconDp, textSp);
            } else {
                // Anything that is not a Bitmap is treated as a file path via String.valueOf. A
                // null icon gives a text-only tab.
                addTabItem(name, iconObject == null ? null : String.valueOf(iconObject), iconDp, textSp);
            }
        }
        // Replacing all tabs resets the selection silently to a valid index with no animation.
        clampSelectionToChildren(false);
        requestLayout();
        invalidate();
    }

    private int tableLength(Object table) {
        if (table == null) return 0;
        // Checks arrays, Lists and Maps first, then tries a public no-argument length() and then
        // size() by reflection. A table that matches none, or whose method throws or returns a
        // non-number, counts as empty.
        if (table.getClass().isArray()) return Array.getLength(table);
        if (table instanceof List) return ((List) table).size();
        if (table instanceof Map) return ((Map) table).size();

        try {
            Object value = table.getClass().getMethod("length").invoke(table);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignored) {
        }

        try {
            Object value = table.getClass().getMethod("size").invoke(table);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable ignored) {
        }

        return 0;
    }

    private Object tableValueAt(Object table, int zeroBasedIndex) {
        if (table == null) return null;

        if (table.getClass().isArray()) {
            return zeroBasedIndex < Array.getLength(table) ? Array.get(table, zeroBasedIndex) : null;
        }
        if (table instanceof List) {
            List list = (List) table;
            return zeroBasedIndex < list.size() ? list.get(zeroBasedIndex) : null;
        }
        if (table instanceof Map) {
            Map map = (Map) table;
            // Map tables use 1-based keys, tried as Integer and then as Long. For example,
            // zero-based index 0 looks up key 1 and then 1L.
            Object value = map.get(zeroBasedIndex + 1);
            if (value == null) value = map.get(zeroBasedIndex + 1L);
            return value;
        }

        // Other table types are read by reflection with 1-based indices, first through get(Object)
        // and then through get(int). Null means no method matched or the call failed.
        int oneBasedIndex = zeroBasedIndex + 1;
        try {
            Method get = table.getClass().getMethod("get", Object.class);
            return get.invoke(table, oneBasedIndex);
        } catch (Throwable ignored) {
        }

        try {
            Method get = table.getClass().getMethod("get", int.class);
            return get.invoke(table, oneBasedIndex);
        } catch (Throwable ignored) {
        }

        return null;
    }

    public void removeTabAt(int index) {
        if (index < 0 || index >= getChildCount()) return;
        removeViewAt(index);
        // The stored index is kept when still in range, so removing an earlier tab leaves the same
        // number now pointing at the following tab, with no listener call.
        clampSelectionToChildren(false);
        requestLayout();
        invalidate();
    }

    public void clearTabs() {
        removeAllViews();
        // After removing everything, the selection is reset to 0 through the empty-children
        // branch.
        clampSelectionToChildren(false);
        requestLayout();
        invalidate();
    }

    public int getTabsCount() {
        return getChildCount();
    }

    public int getSelectedTabIndex() {
        return mSelectedIndex;
    }

    public float getAnimatedTabPosition() {
        // Fractional during animation, for example 1.4 between tabs 1 and 2.
        return mSelectorValue.value;
    }

    public float getPressProgress() {
        return mPressProgress.value;
    }

    public void setSelectedTabIndex(int index) {
        // The default is animated.
        setSelectedTabIndex(index, true);
    }

    public void setSelectedTabIndex(int index, boolean animate) {
        int count = getChildCount();
        if (count <= 0) return;
        index = Math.max(0, Math.min(count - 1, index));
        if (animate) {
            // Does nothing when the index is already selected and the selector is heading there,
            // so a repeat call does not replay the press animation.
            if (index == mSelectedIndex && Math.abs(mSelectorValue.target - index) <= 0.0001f) return;
            // The notify flag applies even on the animated path.
            animateSelectionTo(index, mNotifyOnProgrammaticSelection);
            return;
        }

        boolean changed = mSelectedIndex != index;
        mSelectedIndex = index;
        mSelectorTarget = index;
        // The immediate path snaps every spring to rest and cancels any pending release. A frame
        // callback still running finds nothing active on its next step and stops.
        mSelectorValue.snapTo(index);
        mVelocityValue.snapTo(0f);
        mPressProgress.snapTo(0f);
        mScaleX.snapTo(1f);
        mScaleY.snapTo(1f);
        mPanelRawOffset.snapTo(0f);
        mInteractivePress.snapTo(0f);
        mReleasePending = false;
        invalidate();
        // The listener runs after all state is updated, so it sees the new index through
        // getSelectedTabIndex.
        if (changed && mNotifyOnProgrammaticSelection && mOnTabSelectedListener != null) {
            mOnTabSelectedListener.onTabSelected(index);
        }
    }

    public void setNotifyOnProgrammaticSelection(boolean enabled) {
        mNotifyOnProgrammaticSelection = enabled;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mOnTabSelectedListener = listener;
    }

    public void setTargetContentView(View targetContentView) {
        // Setting this view as its own backdrop is ignored. Otherwise the target replaces any
        // bitmap.
        if (targetContentView == this) return;
        mTargetContentView = targetContentView;
        mCustomGlassBitmap = null;
        invalidate();
    }

    public View getTargetContentView() {
        return mTargetContentView;
    }

    public void setGlassBitmap(Bitmap bitmap) {
        // The bitmap is stretched over this view's bounds and replaces any target view.
        mCustomGlassBitmap = bitmap;
        mBitmapIsFullScreen = false;
        mTargetContentView = null;
        invalidate();
    }

    public void setFullScreenGlassBitmap(Bitmap bitmap) {
        // The bitmap is aligned to the window origin and replaces any target view.
        mCustomGlassBitmap = bitmap;
        mBitmapIsFullScreen = true;
        mTargetContentView = null;
        invalidate();
    }

    public void clearGlassBitmap() {
        // With no target left either, drawing uses the fallback until the next layout picks a
        // target automatically.
        mCustomGlassBitmap = null;
        invalidate();
    }

    public void setAccentColor(int colorARGB) {
        mForcedAccentColor = colorARGB;
        invalidate();
    }

    public void clearAccentColorOverride() {
        mForcedAccentColor = null;
        invalidate();
    }

    public void setLightTheme(boolean lightTheme) {
        mForcedLightTheme = lightTheme;
        updateTabForegroundColors();
        invalidate();
    }

    public void clearThemeOverride() {
        mForcedLightTheme = null;
        updateTabForegroundColors();
        invalidate();
    }

    public boolean isRuntimeShaderSupported() {
        return mRuntimeSupported;
    }

    private float dp(float value) {
        // Converts dp to pixels with the current display density. For example, at density 3, 4dp
        // is 12px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static float clamp01(float value) {
        return clamp(value, 0f, 1f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float start, float end, float fraction) {
        return start + (end - start) * fraction;
    }

    private static int colorWithAlpha(int color, float alpha) {
        // Replaces the alpha and keeps the RGB. For example, 0.1 gives 255 * 0.1 = 25.5, which
        // rounds to 26.
        int a = Math.round(255f * clamp01(alpha));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    // Cubic bezier easing: solve x(t) by Newton iterations, then evaluate y(t)
    private static float easeOut(float x) {
        x = clamp01(x);
        // The x control points are 0 and 0.58 and the y control points are 0 and 1. Newton's
        // method starts at t = x and runs up to five steps, clamped to 0..1, and stops early where
        // the slope nearly vanishes.
        float c = 0.58f;
        float t = x;
        for (int i = 0; i < 5; i++) {
            float omt = 1f - t;
            float bx = 3f * omt * t * t * c + t * t * t;
            float dbx = 6f * omt * t * c + 3f * t * t * (1f - c);
            if (Math.abs(dbx) < 0.00001f) break;
            t = clamp01(t - (bx - x) / dbx);
        }
        float omt = 1f - t;
        // Evaluates y(t). For example, x = 0.5 converges to t of about 0.626, giving about 0.68.
        return 3f * omt * t * t + t * t * t;
    }

    /**
     * A unit-mass damped spring advanced with the closed-form solution for the elapsed time
     * instead of a numerical step, so a long frame cannot make it unstable. The angular frequency
     * is the square root of the stiffness.
     */
    private static final class SpringValue {
        final float dampingRatio;
        final float stiffness;
        final float threshold;
        float value;
        float target;
        float velocity;

        SpringValue(float value, float dampingRatio, float stiffness, float threshold) {
            this.value = value;
            this.target = value;
            this.velocity = 0f;
            this.dampingRatio = dampingRatio;
            this.stiffness = stiffness;
            this.threshold = threshold;
        }

        void setTarget(float target) {
            // Only the target changes. The current value and velocity carry on, so a retarget
            // mid-flight stays smooth.
            this.target = target;
        }

        void snapTo(float value) {
            this.value = value;
            this.target = value;
            this.velocity = 0f;
        }

        boolean step(float dt) {
            float x = value - target;
            float v = velocity;
            // The spring settles when the displacement is within threshold and the speed within
            // ten times threshold. It then snaps exactly onto the target and reports that it is
            // idle.
            if (Math.abs(x) <= threshold && Math.abs(v) <= threshold * 10f) {
                value = target;
                velocity = 0f;
                return false;
            }

            double omega = Math.sqrt(stiffness);
            double zeta = dampingRatio;
            double t = Math.max(0.0, dt);
            double displacement = x;
            double velocitySeed = v;
            double newDisplacement;
            double newVelocity;

            // Underdamped case. For example, the scale springs with ratio 0.6 and stiffness 250
            // have omega 15.8 and a damped frequency of 15.8 * 0.8, about 12.6 rad/s, decaying at
            // about 9.5 per second, so they overshoot visibly.
            if (zeta < 0.999999) {
                double omegaDamped = omega * Math.sqrt(1.0 - zeta * zeta);
                double a = displacement;
                double b = (velocitySeed + zeta * omega * displacement) / omegaDamped;
                double decay = Math.exp(-zeta * omega * t);
                double cos = Math.cos(omegaDamped * t);
                double sin = Math.sin(omegaDamped * t);
                newDisplacement = decay * (a * cos + b * sin);
                newVelocity = decay * ((b * omegaDamped - zeta * omega * a) * cos - (a * omegaDamped + zeta * omega * b) * sin);
            } else if (zeta > 1.000001) {
                double sq = Math.sqrt(zeta * zeta - 1.0);
                double r1 = -omega * (zeta - sq);
                double r2 = -omega * (zeta + sq);
                double c1 = (velocitySeed - r2 * displacement) / (r1 - r2);
                double c2 = displacement - c1;
                double e1 = Math.exp(r1 * t);
                double e2 = Math.exp(r2 * t);
                newDisplacement = c1 * e1 + c2 * e2;
                newVelocity = c1 * r1 * e1 + c2 * r2 * e2;
            } else {
                double a = displacement;
                double b = velocitySeed + omega * a;
                double decay = Math.exp(-omega * t);
                newDisplacement = (a + b * t) * decay;
                newVelocity = (b - omega * (a + b * t)) * decay;
            }

            // Displacement is measured from the target, so the target is added back to get the new
            // value.
            value = target + (float) newDisplacement;
            velocity = (float) newVelocity;
            return true;
        }
    }

    class PreDrawInvalidator implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            // Invalidates on every pre-draw pass and returns true, so the current pass still
            // draws.
            invalidate();
            return true;
        }
    }

    class FrameAnimator implements Choreographer.FrameCallback {
        @Override
        public void doFrame(long frameTimeNanos) {
            // A callback that runs after detach or after the animation stopped does nothing.
            if (!mAnimating) return;

            float dt;
            // The first frame of a run has no previous timestamp and uses 1/60 s. Later gaps are
            // capped at 32ms, so a stall does not make the springs jump.
            if (mLastFrameNanos == 0L) {
                dt = 1f / 60f;
            } else {
                dt = (frameTimeNanos - mLastFrameNanos) / 1_000_000_000f;
                if (dt <= 0f) dt = 1f / 60f;
                if (dt > 0.032f) dt = 0.032f;
            }
            mLastFrameNanos = frameTimeNanos;

            boolean active = mSelectorValue.step(dt);

            // With count - 1 as the divisor, velocity is measured in whole-bar spans. For example,
            // with five tabs a speed of 8 tabs per second becomes 2. A single tab divides by 1.
            int tabCountSafe = Math.max(1, getChildCount());
            float tabSpan = Math.max(1f, tabCountSafe - 1f);
            // The velocity target tracks selector speed only while dragging. After release,
            // finishSelectorDrag sets it back to 0.
            if (mDragFromSelector) {
                mVelocityValue.setTarget(mSelectorValue.velocity / tabSpan);
            }

            active |= mVelocityValue.step(dt);
            active |= mPressProgress.step(dt);
            active |= mScaleX.step(dt);
            active |= mScaleY.step(dt);
            active |= mPanelRawOffset.step(dt);
            active |= mInteractivePress.step(dt);

            // The underdamped glow spring would otherwise overshoot past 0 or 1. It is snapped at
            // whichever end it crosses while heading there.
            if (mInteractivePress.target <= 0f && mInteractivePress.value <= 0f) mInteractivePress.snapTo(0f);
            else if (mInteractivePress.target >= 1f && mInteractivePress.value >= 1f) mInteractivePress.snapTo(1f);

            if (mReleasePending) {
                float progressGap = Math.abs(mSelectorValue.value - mSelectorValue.target);
                // The release starts once the selector is within 2.5 percent of count - 1 tabs of
                // its target. For example, with five tabs that is 0.1 tab, and with one tab the
                // 0.001 floor applies.
                float snapThreshold = Math.max(0.001f, (tabCountSafe - 1f) * 0.025f);
                if (progressGap < snapThreshold) {
                    mReleasePending = false;
                    mPressProgress.setTarget(0f);
                    mScaleX.setTarget(1f);
                    mScaleY.setTarget(1f);
                    active = true;
                }
            }

            invalidate();

            // Frames keep coming while any spring moves, a release is waiting, or a drag is in
            // progress. Otherwise the run ends and the next ensureAnimation starts a new one.
            if (active || mReleasePending || mDragFromSelector) {
                Choreographer.getInstance().postFrameCallback(this);
            } else {
                mAnimating = false;
                mLastFrameNanos = 0L;
            }
        }
    }
}
