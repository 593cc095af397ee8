package com.garlatro.util.view;

import java.awt.Font;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：界面的公共常量。
 */
public interface IMecView {
	Font normalFont = new Font(Font.DIALOG, Font.PLAIN, 16);
}
