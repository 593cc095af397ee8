/*
 * Modal dialog that shows a title while one remote call runs. When it gains focus it runs the
 * attached action, records any throwable, then disposes itself, which lets the blocked showDialog
 * return. The caller must set the action before showDialog and read getError afterwards.
 */
package com.lw.rmi.core;

import com.garlatro.util.view.IMecView;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class ModelDialog extends JDialog {

	private static final long serialVersionUID = -1887131625134963602L;
	
	private static final int size = IMecView.normalFont.getSize();
	private static final int height = size * 6;
	
	private RmiClientAction rmiClientAction;
	//远程调用失败时的异常 由调用者抛出
	private Throwable error;

	public ModelDialog(Frame owner,String title) {
		super(owner,true);
		initDialog(title);
	}
	
	public ModelDialog(Dialog owner,String title) {
		super(owner,true);
		initDialog(title);
	}

	void setRmiClientAction(RmiClientAction rmiClientAction) {
		this.rmiClientAction = rmiClientAction;
	}
	
	public void initDialog(String title) {
		// Width grows with the title: a 6-character title at font size 12 gives (6+4)*12 = 120
		// pixels wide and 12*6 = 72 high.
		int width = (title.length() +4) * size;
		this.setSize(width, height);
		this.setLocationRelativeTo(this.getOwner());
		this.setFont(IMecView.normalFont);
		// The user cannot close the window, so it stays open until the call finishes.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JLabel jlblTitle = new JLabel(title , JLabel.CENTER);
		jlblTitle.setFont(IMecView.normalFont);
		
		this.add(jlblTitle, BorderLayout.CENTER);
		
		//对话框获得焦点时执行远程调用 结束后关闭对话框
		this.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				try {
					rmiClientAction.doRmi();
				} catch (Throwable e1) {
					error = e1;
				} finally {
					ModelDialog.this.dispose();
				}
			}
		});
	}
	
	public void showDialog() {
		this.setVisible(true);
	}

	Throwable getError() {
		return error;
	}
}
