/*
 * Runs one tick of a wheel fling, moving WheelView.totalScrollY by a step derived from a velocity
 * that shrinks by 20 on each run. After each move it posts message 1000 to the wheel's handler;
 * once the speed is 20 or less, it calls cancelFuture and posts message 2000 instead. For a
 * non-looping wheel, the scroll is clamped to the span between the first and last item.
 */
package com.brasavia.ui.wheelview;

import java.util.TimerTask;

final class InertiaTimerTask extends TimerTask {
    final float velocityY;

    InertiaTimerTask(WheelView wheelView, float velocityY) {
        super();
        this.wheelView = wheelView;
        this.velocityY = velocityY;
        // Integer.MAX_VALUE marks that the starting velocity has not yet been taken from
        // velocityY.
        this.currentVelocity = Integer.MAX_VALUE;
    }

    private float currentVelocity;
    final WheelView wheelView;


    @Override
    public final void run() {
        // First run only: clamp the speed to ±2000, so a fling of -3500 starts at -2000.
        if (currentVelocity == Integer.MAX_VALUE) {
            if (Math.abs(velocityY) > 2000F) {
                if (velocityY > 0.0F) {
                    currentVelocity = 2000F;
                } else {
                    currentVelocity = -2000F;
                }
            } else {
                currentVelocity = velocityY;
            }
        }
        if (Math.abs(currentVelocity) >= 0.0F && Math.abs(currentVelocity) <= 20F) {
            wheelView.cancelFuture();
            wheelView.handler.sendEmptyMessage(2000);
            return;
        }
        // Each step is a hundredth of the velocity: 2000 moves 20 px, the next run at 1980 moves
        // 19. A positive velocity lowers totalScrollY.
        int i = (int) ((currentVelocity * 10F) / 1000F);
        wheelView.totalScrollY -= i;
        if (!wheelView.isLoop) {
            float itemHeight = wheelView.itemHeightOuter;
            if (wheelView.totalScrollY <= (int) (-wheelView.initPosition * itemHeight)) {

                // Hitting either end pins the scroll and sets the velocity to ±40, which decays to
                // ±20 below, so the following run stops the fling.
                currentVelocity = 40F;
                //把y坐标 设置为负数item个数 * item 高度；其实就是第一个item 顶部坐标
                wheelView.totalScrollY = (int) (-wheelView.initPosition * itemHeight);
            } else if (wheelView.totalScrollY >= (int) ((wheelView.items.size() - 1 - wheelView.initPosition) * itemHeight)) {

                //这个最大y坐标应该是 item总数量 - 1 (因为总坐标是从0开始) 再减去 initPosition, 再乘以每个item高度
                wheelView.totalScrollY = (int) ((wheelView.items.size() - 1 - wheelView.initPosition) * itemHeight);

                currentVelocity = -40F;
            }
        }


        if (currentVelocity < 0.0F) {
            currentVelocity = currentVelocity + 20F;
        } else {
            currentVelocity = currentVelocity - 20F;
        }
        wheelView.handler.sendEmptyMessage(1000);
    }
}
