package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Infers fixed-width column boundaries from the first lines of a sample: the first line supplies
 * the field names, and the others only narrow the boundary candidates.
 */
public class FixedWidthTreeMetadataExtractor implements ITreeMetadataFileExtractor {

	/**
	 * The loop below starts counting at 1, so at most 9 lines are read and analyzed.
	 */
	private static final int LINES_TO_ANALYZE = 10;

	@Override
	public TreeMetadataElement extract(File fixedWidth, QName name) throws IOException {
		// FileReader uses the platform default charset. The reader is closed even when extraction
		// throws.
		FileReader fileReader = new FileReader(fixedWidth);
		try {
			return extract(fileReader, name);
		} finally {
			fileReader.close();
		}
	}

	/**
	 * The given reader is not closed here; the caller owns it.
	 */
	public TreeMetadataElement extract(Reader reader, QName name) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		// TODO Use a more generic metadata FixedWidthElementMetadataType or similar instead of the
		// ElementMetadataType
		TreeMetadataElement result = new TreeMetadataElement(new ListMetadataType(ElementMetadataType.get()), name);

		// An empty input yields a list element with no children.
		String line = bufferedReader.readLine();
		if (line == null) {
			return result;
		}

		// Keyed by the boundary position; the value is the length of the space run that ends
		// there.
		Map<Integer, Integer> spacesDetected = new HashMap<Integer, Integer>();
		// Positions of the last digit of a run of at least two digits that is followed by a
		// letter.
		Set<Integer> numberToCharDetected = new HashSet<Integer>();
		Set<Integer> chatToNumberDetected = new HashSet<Integer>();

		// Keeps every analyzed line in order; index 0 is the header used for names.
		List<String> linesProcessed = new ArrayList<String>();

		int lineNumber = 1;
		// Candidates come from every line read, and the second loop drops any that later lines
		// contradict.
		while (lineNumber < LINES_TO_ANALYZE && line != null) {
			linesProcessed.add(line);

			// TODO It would be better to do this for all the lines and then resize the fields at the end
			for (int i = 1; i < line.length(); i++) {

				// Gets the space sequences
				if (line.charAt(i - 1) == ' ' && line.charAt(i) != ' ') {
					int repeted = 1;
					// The scan stops at j > 0, so a run that reaches column 0 counts one space
					// fewer.
					for (int j = i - 2; j > 0; j--) {
						if (line.charAt(j) == ' ') {
							repeted++;
						} else {
							break;
						}
					}

					if (spacesDetected.get(lineNumber) != null) {
						repeted = Math.max(spacesDetected.get(lineNumber), repeted);
					}

					// For "ab   cd", the run at positions 2..4 ends at i = 5, so position 4 is
					// stored with a length of 3.
					spacesDetected.put(i - 1, repeted);
				}

				// Gets character preceded by digits minus the last one
				if (Character.isDigit(line.charAt(i - 1)) && Character.isLetter(line.charAt(i))) {
					int repeted = 1;
					for (int j = i - 2; j > 0; j--) {
						if (Character.isDigit(line.charAt(j))) {
							repeted++;
						} else {
							break;
						}
					}

					// A digit-to-letter change is a boundary only after at least two digits, so a
					// lone digit before a letter is ignored.
					if (repeted >= 2) {
						// Stores the position of the last digit, matching how space boundaries are
						// keyed.
						numberToCharDetected.add(i - 1);
					}
				}

				// Gets numbers preceded by characters minus the last one
				if (Character.isLetter(line.charAt(i - 1)) && Character.isDigit(line.charAt(i))) {
					int repeted = 1;
					for (int j = i - 2; j > 0; j--) {
						if (Character.isLetter(line.charAt(j))) {
							repeted++;
						} else {
							break;
						}
					}

					if (repeted >= 2) {
						chatToNumberDetected.add(i - 1);
					}
				}
			}

			line = bufferedReader.readLine();
			lineNumber++;
		}

		// Starts at index 1: the header line sets candidates but is never used to weaken them.
		for (int lineIndex = 1; lineIndex < linesProcessed.size(); lineIndex++) {
			line = linesProcessed.get(lineIndex);

			// Over all the other lines, reduces the spaces detected
			for (int i = 1; i < line.length(); i++) {
				// Each line that contradicts a space boundary (a space at i - 1 followed by a
				// non-space, stored at i - 1 as above) lowers its count by one, and the entry is
				// dropped at zero, so longer space runs survive more lines.
				if (line.charAt(i - 1) != ' ' || line.charAt(i) == ' ') {
					if (spacesDetected.get(i - 1) != null) {
						int newValue = spacesDetected.get(i - 1) - 1;
						if (newValue > 0)
							spacesDetected.put(i - 1, newValue);
						else
							spacesDetected.remove(i - 1);
					}
				}

				// A digit-to-letter boundary survives only if every later line has the same change
				// at that position.
				if (!Character.isDigit(line.charAt(i - 1)) || !Character.isLetter(line.charAt(i))) {
					numberToCharDetected.remove(i - 1);
				}

				if (!Character.isLetter(line.charAt(i - 1)) || !Character.isDigit(line.charAt(i))) {
					chatToNumberDetected.remove(i - 1);
				}
			}

		}

		// Add all the starting points for new fields and the last character in the line
		Set<Integer> resultSet = new TreeSet<Integer>();
		// Only space boundaries whose count stayed above zero remain as keys.
		resultSet.addAll(spacesDetected.keySet());
		resultSet.addAll(numberToCharDetected);
		resultSet.addAll(chatToNumberDetected);
		// The last analyzed line closes the final field. If that line is empty this adds -1, which
		// sorts first.
		resultSet.add(linesProcessed.get(linesProcessed.size() - 1).length() - 1);
		// Position 0 is always a boundary, so the first field starts at the line's start.
		resultSet.add(0);

		// Sorted ascending because resultSet is a TreeSet, so consecutive pairs give each field's
		// start and end.
		Integer[] res = resultSet.toArray(new Integer[resultSet.size()]);

		// Gets the name of the meta data items from the first line
		String header = linesProcessed.get(0);

		// n boundaries give n - 1 fields.
		for (int i = 0; i < res.length - 1; i++) {
			// The header must be long enough for every boundary, or substring throws. A boundary is
			// the last character of its field, so a name runs from after the previous boundary up to
			// and including its own (the first from the line's start).
			QName elementName = new QName(header.substring(i == 0 ? 0 : res[i] + 1, res[i + 1] + 1).trim());
			TreeMetadataElement child = new TreeMetadataElement(SimpleMetadataFieldType.String, elementName);
			// The width is the distance between consecutive boundaries.
			child.setWidth(res[i + 1] - res[i]);
			// Example: boundaries {0, 4, 9} give widths 5 and 5, because the first field gains
			// one.
			if(i == 0)
				child.setWidth(child.getWidth() + 1); // To count for the initial character of each line
			result.addChild(child);
		}

		return result;
	}
}
