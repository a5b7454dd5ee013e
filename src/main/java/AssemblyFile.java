import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An assembly source: its instructions, numbered from 0, and its #define names.
 */
public class AssemblyFile {
	private static final Pattern definePattern = Pattern.compile("#define\\s+(\\S+)\\s+(-?\\d+)");
	/** the file when none is loaded */
	public static final AssemblyFile nullObject = new AssemblyFile(Collections.emptyList());
	private final List<String> instructions = new ArrayList<>();
	private final Map<Integer, String> reverseDefines = new HashMap<>();
	
	public AssemblyFile(List<String> lines) {
		for (String line : lines) {
			line = line.trim();
			Matcher define = definePattern.matcher(line);
			if (define.matches()) reverseDefines.putIfAbsent(Integer.valueOf(define.group(2)), define.group(1));
			else if (!line.isEmpty() && !line.startsWith("#")) instructions.add(line);
		}
	}
	
	public String getInstruction(int index) {
		return instructions.get(index);
	}
	
	/**
	 * @return the name first defined with this value, or null when none is
	 */
	public String getReverseDefine(Integer value) {
		return reverseDefines.get(value);
	}
}
