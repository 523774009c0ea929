import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Drives the windows of a program as a user does: finds them by title, types into their fields,
 * selects in their lists, presses their buttons and answers their message boxes.
 */
class Windows {

	interface Find<T> {
		T get();
	}

	/**
	 * Waits up to 30 s for the thing to be found
	 */
	static <T> T await(String what, Find<T> find) {
		for (int i = 0; i < 300; i++) {
			T found = find.get();
			if (found != null)
				return found;
			sleep(100);
		}
		throw new AssertionError("Not found: " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The visible window whose title starts with the text
	 */
	static Window window(String title) {
		return await("window " + title, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && title(w).startsWith(title))
					return w;
			return null;
		});
	}

	private static String title(Window w) {
		return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : "";
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * Presses the button of the window with the given text, without waiting for what it does
	 */
	static void click(String title, String button) {
		SwingUtilities.invokeLater(button(title, button)::doClick);
	}

	/**
	 * Presses the button and waits for what it does, which shows no modal dialog
	 */
	static void press(String title, String button) throws Exception {
		SwingUtilities.invokeAndWait(button(title, button)::doClick);
	}

	private static AbstractButton button(String title, String button) {
		return await(button, () -> {
			for (AbstractButton a : all(window(title), AbstractButton.class))
				if (button.equals(a.getText()))
					return a;
			return null;
		});
	}

	static void type(String title, String field, String text) throws Exception {
		for (JTextField f : all(window(title), JTextField.class))
			if (field.equals(f.getName()))
				SwingUtilities.invokeAndWait(() -> f.setText(text));
	}

	/**
	 * The items of the window's list
	 */
	static List<String> items(String title) {
		List<String> items = new ArrayList<String>();
		ListModel model = all(window(title), JList.class).get(0).getModel();
		for (int i = 0; i < model.getSize(); i++)
			items.add(String.valueOf(model.getElementAt(i)));
		return items;
	}

	/**
	 * Selects the first item of the window's list that holds the text
	 */
	static void select(String title, String text) throws Exception {
		JList list = all(window(title), JList.class).get(0);
		int i = items(title).indexOf(await(text, () -> {
			for (String item : items(title))
				if (item.contains(text))
					return item;
			return null;
		}));
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(i));
	}

	/**
	 * Waits for a message box, closes it and returns its title and message
	 */
	static String answer() {
		JOptionPane pane = await("message box", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && !all((JDialog) w, JOptionPane.class).isEmpty())
					return all((JDialog) w, JOptionPane.class).get(0);
			return null;
		});
		String text = title(SwingUtilities.getWindowAncestor(pane)) + ": " + pane.getMessage();
		SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
		await("closed box", () -> pane.isShowing() ? null : pane);
		return text;
	}

	/**
	 * Fills the fields of an input dialog and presses OK
	 */
	static void fill(String title, String... fieldsAndValues) throws Exception {
		window(title);
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			type(title, fieldsAndValues[i], fieldsAndValues[i + 1]);
		click(title, "OK");
	}
}
