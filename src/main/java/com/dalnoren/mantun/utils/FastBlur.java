/*
 * Blurs a bitmap with Stack Blur. The red, green and blue channels are taken out one at a time,
 * blurred along the rows and then along the columns with triangular weights, and put back, while
 * alpha is kept unchanged. The result is written to the same bitmap or to a mutable copy.
 */
package com.dalnoren.mantun.utils;

import android.graphics.Bitmap;

/**
 * @类名称：FastBlur
 * @类的功能说明：Stack Blur（堆栈模糊），每个颜色通道先横向再纵向各做一遍
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		// The copy is made before the radius check, so with reuse off the caller always gets a new
		// bitmap, even when nothing is blurred.
		Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
		// A radius below 1 leaves the pixels untouched.
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] out = new int[w * h];
		int[] ch = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < pix.length; i++) {
			// out starts with only the alpha byte of each pixel; the three colour passes OR their
			// bytes into it.
			out[i] = pix[i] & 0xff000000;
		}
		// shift takes the values 16, 8 and 0, which select red, green and blue in an ARGB int.
		for (int shift = 16; shift >= 0; shift -= 8) {
			for (int i = 0; i < pix.length; i++) {
				ch[i] = (pix[i] >> shift) & 0xff;
			}
			// This is the horizontal pass, with h lines of length w whose values lie next to each
			// other. The next call is the vertical pass, with w lines of length h whose values are
			// w apart.
			blurLines(ch, w, h, radius, 1, w);
			blurLines(ch, h, w, radius, w, 1);
			for (int i = 0; i < pix.length; i++) {
				out[i] |= ch[i] << shift;
			}
		}
		bitmap.setPixels(out, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 对 lines 条长为 len 的线做一维堆栈模糊：第 l 条线的第 i 个值在 a[l * lineStep + i * step]。
	 * 权重呈三角形（中心 r+1，两端 1），sumOut 为中心及左半的和，sumIn 为右半的和。
	 */
	private static void blurLines(int[] a, int len, int lines, int r, int step, int lineStep) {
		// divsum is the sum of the triangular weights: for r = 2 the weights are 1, 2, 3, 2, 1 and
		// the sum is 9 = (2 + 1)².
		int div = 2 * r + 1, divsum = (r + 1) * (r + 1);
		int[] stack = new int[div];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int sum = 0, sumIn = 0, sumOut = 0;
			for (int i = -r; i <= r; i++) {
				// Reads past either end of a line are clamped to the first or last value, so the
				// edges repeat instead of reading outside the line.
				int v = a[base + Math.min(Math.max(i, 0), len - 1) * step];
				stack[i + r] = v;
				sum += v * (r + 1 - Math.abs(i));
				if (i <= 0) {
					sumOut += v;
				} else {
					sumIn += v;
				}
			}
			int sp = r;
			for (int x = 0; x < len; x++) {
				// The result is written back in place only after the window slides. That is safe
				// because later reads are at x+r+1 or beyond, and older values stay in stack.
				int result = sum / divsum;
				// 最左一项移出，x+r+1 处移入，中心右移一位
				sum -= sumOut;
				// Because the stack is circular, sp + r + 1 points at the leftmost, oldest value,
				// which leaves the window now.
				int slot = (sp + r + 1) % div;
				sumOut -= stack[slot];
				int v = a[base + Math.min(x + r + 1, len - 1) * step];
				stack[slot] = v;
				sumIn += v;
				sum += sumIn;
				sp = (sp + 1) % div;
				// The new centre moves from the right half to the left half: it is added to sumOut
				// and taken from sumIn.
				sumOut += stack[sp];
				sumIn -= stack[sp];
				a[base + x * step] = result;
			}
		}
	}
}
