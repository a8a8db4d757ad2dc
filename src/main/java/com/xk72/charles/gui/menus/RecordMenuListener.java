/*
 * PropertyChangeListener that drives the record menu item from two kinds of event: a change of
 * recording session and a rename of the frame being recorded. On a session change it moves its own
 * name listener from the old session's frame to the new one. That way only renames of the current
 * frame update the label.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class RecordMenuListener implements PropertyChangeListener
{
	private JMenuItem menuItem;
	private CharlesFrame frame;
	private ProxyMenu proxyMenu;

	RecordMenuListener(ProxyMenu proxyMenu, JMenuItem menuItem, CharlesFrame frame)
	{
		this.menuItem = menuItem;
		this.frame = frame;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("recordingSession"))
		{
			Session oldRecordingSession = (Session) evt.getOldValue();
			if (oldRecordingSession != null)
			{
				// Detaching here stops renames of a frame that is no longer recording from
				// changing the label.
				SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(oldRecordingSession);
				if (sessionFrame != null)
				{
					sessionFrame.removePropertyChangeListener("name", this);
				}
			}

			if (evt.getNewValue() != null)
			{
				menuItem.setEnabled(true);
				Session newRecordingSession = (Session) evt.getNewValue();
				SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(newRecordingSession);
				if (sessionFrame != null)
				{
					menuItem.setText("停止记录 (" + sessionFrame.getName() + ")");
					sessionFrame.addPropertyChangeListener("name", this);
				}

			}
			else
			{
				ContentFrame selectedFrame = frame.getSelectedFrame();
				// With no recording session, the item is enabled only when the selected frame is a
				// SessionFrame; a null selection disables it.
				if (selectedFrame == null || !(selectedFrame instanceof SessionFrame))
				{
					menuItem.setEnabled(false);
				}
				else
				{
					menuItem.setEnabled(true);
				}
				menuItem.setText("开始记录");
			}
		}
		else if (evt.getPropertyName().equals("name"))
		{
			menuItem.setText("停止记录 (" + evt.getNewValue() + ")");
		}
	}
}
