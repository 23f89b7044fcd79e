package com.TelsaTor.MibaGlass;

final class InteractiveHighlightState {
  private final Runnable invalidate; // مرجع نگهداری از متد invalidate
  private final SpringFloat press;   // انیمیشن فنری برای شدت یا میزان فشرده شدن
  private final SpringFloat x;       // انیمیشن فنری برای مختصات افقی (حرکت محور X)
  private final SpringFloat y;       // انیمیشن فنری برای مختصات عمودی (حرکت محور Y)
  private float startX, startY;      // ذخیره‌سازی مختصات نقطه شروع تماس برای محاسبات انحراف

  InteractiveHighlightState(Runnable invalidate) {
    this.invalidate = invalidate;

    // One listener serves all three springs, so a redraw is requested on each frame while any of
    // them is still moving.
    FrameListener frameListener = new FrameListener();
    press = new SpringFloat(0f, .5f, 300f, .001f, frameListener);
    x = new SpringFloat(0f, .5f, 300f, .5f, frameListener);
    y = new SpringFloat(0f, .5f, 300f, .5f, frameListener);
  }

  /**
   * The position springs snap to the touch point, so the offsets start at zero while only press
   * animates in.
   */
  void start(float hostX, float hostY) {
    // مرحله ۱: شروع فرآیند لمس یا کلیک موس در نقطه مختصات فعلی
    startX = hostX;
    startY = hostY;
    press.animateTo(1f);
    x.snapTo(hostX);
    y.snapTo(hostY);
  }

  void move(float hostX, float hostY) {
    // مرحله ۲: هر زمان که انگشت یا موس جابجا شود، مقدار نشانه‌گر بلافاصله به مختصات جدید "میخکوب" می‌شود
    x.snapTo(hostX);
    y.snapTo(hostY);
  }

  /**
   * The positions spring back to the start point, so the offsets decay to zero instead of jumping.
   */
  void end() {
    // مرحله ۳: لحظه‌ای که لمس تمام می‌شود یا موس کلیک را رها می‌کند.
    // فشار به صفر و مختصات به نقطه شروع لمس بازمی‌گردند.
    press.animateTo(0f);
    x.animateTo(startX);
    y.animateTo(startY);
  }

  /**
   * For example, a start of 100 and a finger at 130 give an offset of 30.
   */
  float offsetX() {
    // محاسبه و بازگرداندنِ میزان جابجایی نسبت به نقطه شروع لمس (X - StartX)
    return x.value - startX;
  }

  float offsetY() {
    // محاسبه و بازگرداندنِ میزان جابجایی نسبت به نقطه شروع لمس (Y - StartY)
    return y.value - startY;
  }

  float press() { return press.value; }
  float x() { return x.value; }
  float y() { return y.value; }

  class FrameListener implements SpringFloat.Listener {
    /**
     * A null runnable is allowed; frames then request no redraw.
     */
    @Override public void onFrame(SpringFloat spring, long frameTimeNanos) {
      // هر زمان که فیزیک انیمیشن‌ها فریم جدیدی محاسبه کند، این تابع اجرا شده و invalidate را صدا می‌زند
      if (invalidate != null) invalidate.run();
    }
  }
}
