package com.garletia.mule.datamapper.ui.utils;

import java.io.File;

import org.eclipse.core.resources.IProject;

/**
 *
 * This class is used for convert absolutes path to ${Project_Home}/path
 * to save normalized paths.
 * 
 */
public class FilePathUtils {
	
	/**
	 * toAbsolutePath expands this only at the very start of the text, with matching case.
	 */
	public static final String PROJECT_HOME_PLACE_HOLDER = "${Project_Home}";

	/**
	 * Uses the ${Project_Home} placeholder.
	 */
	public static String toRelativePath(String text, IProject project)
	{
		return toRelativePath(PROJECT_HOME_PLACE_HOLDER, text, project);
	}
	
	
	/**
	 * 
	 * This method returns a normalized relative path 
	 * 
	 * @param placeHolder, string that is replaced for absolute project path.
	 * @param text, absolute path
	 * @param project
	 * 
	 * @return Relative path
	 */
	public static String toRelativePath(String placeHolder, String text, IProject project)
	{
		String result = text;
		// The project location is in OS form, so text must use the same separators for the prefix
		// test to match.
		String projectPath = project.getLocation().toOSString();
		
		// Plain prefix test: "/p/app2/x" also starts with "/p/app", giving "${Project_Home}2/x".
		if (result != null && result.startsWith(projectPath)) {
			result = result.substring(projectPath.length());
			if (placeHolder != null) {
				result = placeHolder + result;
			} else {
				// With no placeholder, "/p/app/a" becomes "./a".
				result = '.' + result;
			}
		}
		// Runs even when the path is not under the project, so backslashes always become slashes.
		result = toNormalizedPath(result);
		return result;
	}

	/**
	 * 
	 * Se deberia usar {@link #toRelativePath(String, IProject)} para obtener un path relativo
	 * 
	 * This method returns a normalized path in UNIX format
	 * 
	 * @param text, relative path
	 * 
	 * @return UNIX Path 
	 */
	public static String toNormalizedPath(String text) {
		if (text != null) {
			// replaceAll takes a regex, so the four-backslash literal matches one backslash.
			text = text.replaceAll("\\\\", "/");
		}
		return text;
	}	
	
	
	/**
	 * 
	 * This method returns a absolute path 
	 * 
	 * @param text, relative path
	 * @param project
	 * 
	 * @return Absolute Path 
	 */
	public static String toAbsolutePath(String text, IProject project)
	{
		if (text == null) {
			return null;
		}
		String projectPath = project.getLocation().toOSString();
		// "${Project_Home}/a" with project "/p/app" gives "/p/app/a"; any text starting with "."
		// is treated as project relative, including "../x".
		if (text.startsWith(PROJECT_HOME_PLACE_HOLDER)) {
			text = projectPath + text.substring(PROJECT_HOME_PLACE_HOLDER.length());
		} else if (text.startsWith("../") || text.startsWith("..\\")) {
			// The dots are kept: "../x" under "/p/app" becomes "/p/app/../x" on a slash-separated
			// system.
			text = projectPath + File.separator + text;
		} else if (text.startsWith(".")) {
			// Only the first dot is removed: "./a" becomes "/p/app/a".
			text = projectPath + text.substring(".".length());
		}
		return text;
	}	
	
	
}
