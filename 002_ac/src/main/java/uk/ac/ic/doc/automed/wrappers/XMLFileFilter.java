package uk.ac.ic.doc.automed.wrappers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows the directories and the files with one of the given extensions.
 */
public class XMLFileFilter extends FileFilter {

	private final List<String> extensions = new ArrayList<String>();
	private String description;

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean accept(File f) {
		String name = f.getName();
		return f.isDirectory() || extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	public String getDescription() {
		return description;
	}
}
