/*
 * Drives the hero in scripted scenes by setting and clearing key bits through MainCanvas.pressKey
 * and releaseKey, and holds the state of a boss health bar. beginGauge shows the bar full,
 * updateGauge lowers it, endGauge freezes it and starts a countdown, and drawGauge paints it every
 * frame and hides it when the countdown runs out.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * 模拟按键(主角剧情轨迹，类 401)、首领血条、振动和攻击目标规则。
 */
public final class Input {
    /** Actor.getTargetLevel 给哪些对象 1 级：0 主角, 1 全部, 2 主角以外的对象 */
    public static int targetMode;
    /** Actor.getTargetLevel 给所有对象 1 级 */
    public static boolean allTargets;

    private static boolean gaugeOn;
    private static int gaugeMax;
    private static int gaugeValue;
    /** 血条结束后还显示的帧数；-1 为一直显示 */
    private static int gaugeTimer;

    /** 按下(true)或松开(false)攻击键 */
    public static final void setAttackKey(boolean down) {
        if (down) {
            MainCanvas.pressKey(16384);
        } else {
            MainCanvas.releaseKey(16384);
        }
    }

    /** 跳跃键(上)：1 按下(起跳), 2 松开再按下(空中二段跳), 0 松开 */
    public static final void setJump(int mode) {
        // Mode 2 releases and then presses, so InputState sees a fresh press of key 1 even if it
        // was already held.
        if (mode != 1) {
            MainCanvas.releaseKey(1);
        }
        if (mode != 0) {
            MainCanvas.pressKey(1);
        }
    }

    /** 首领出场：显示血条，满值 max */
    public static final void beginGauge(short max) {
        gaugeOn = true;
        // Kept at least 1 so the width division in drawGauge cannot divide by zero.
        gaugeMax = Math.max(1, max);
        gaugeValue = max;
        gaugeTimer = -1;
    }

    public static final void updateGauge(short value) {
        gaugeValue = Math.max(0, value);
    }

    /** 首领倒下：血条停在 value，再显示 ticks 帧后消失 */
    public static final void endGauge(int value, int ticks) {
        gaugeValue = value;
        gaugeTimer = ticks;
    }

    /** 绘制首领血条(HUD 下方)，每帧调用一次 */
    public static final void drawGauge(Graphics g) {
        if (!gaugeOn) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(40, 34, 160, 6);
        g.setColor(0xFF2020);
        // Filled width is 160 scaled by value over max and capped at full: value 50 of max 200
        // gives 40 pixels.
        g.fillRect(40, 34, 160 * Math.min(gaugeValue, gaugeMax) / gaugeMax, 6);
        g.setColor(0xFFCC00);
        g.drawRect(39, 33, 161, 7);
        // Only a positive timer counts down and hides the bar at zero; -1 or 0 keep it shown.
        if (gaugeTimer > 0 && --gaugeTimer == 0) {
            gaugeOn = false;
        }
    }

    /** 振动 ms 毫秒(MIDP 不能设强度，strength 不起作用) */
    public static final void vibrate(int strength, int ms) {
        Display.getDisplay(CMIDlet.instance).vibrate(ms);
    }
}
