/*
 * Holds one snapshot of a simulated machine's data: memory cells, a stack with stack and frame
 * pointers, named registers, a test result and a call stack of instruction indices. Each stored
 * value can carry the GUI table row that produced it and a display color. The mem and stack arrays
 * stay null until reset allocates them, so reset has to run before any cell access or copy. The
 * copy constructor makes a trimmed snapshot, and the build methods render a state as HTML in which
 * a cell with a row becomes a link whose href is that row; clearGUIRows strips those rows.
 */
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DataState {
	/**
	 * Source of the AssemblyFile used to name call stack instructions and to look up T_ defines
	 * for memory values.
	 */
	final Data data;
	// value of a cell together with the GUI table row it came from and its display color
	private static class ValueInfo {
		private Integer value;
		private Integer guiTableRow;
		private String color;
	}
	/**
	 * Cell 0 holds the count of used cells; the copy constructor and the memory table rely on it
	 * as an upper bound.
	 */
	private ValueInfo[] mem;
	private ValueInfo[] stack;
	/**
	 * Stack cells 0 to sp - 1 are the live part; buildStackString walks them from sp - 1 down to
	 * 0.
	 */
	private int sp = 0;
	int fp = 0;
	int test_result = 0;
	Deque<Integer> callStack;
	Map<String, ValueInfo> regs;
	/**
	 * Set only by the copy constructor when mem[0] exceeds 3000; the memory table then shows a
	 * notice instead of the cell count.
	 */
	private boolean memTooBig = false;
	private String cachedStackString = null;
	
	public DataState(Data data) {
		this.data = data;
		callStack = new LinkedList<>();
		regs = new HashMap<>();
	}
	
	/**
	 * copy constructor
	 */
	public DataState(DataState other) {
		this.data = other.data;
		// The first memory cell contains the upper bound of the actually used cells,
		// so only that many cells are copied.
		if (other.mem[0] == null) { // a memory with 0 cells
			mem = new ValueInfo[] { new ValueInfo() };
			mem[0].value = 0;
		}
		else if (other.mem[0].value > 3000) { // too big
			mem = new ValueInfo[] { new ValueInfo() };
			mem[0].value = 0;
			memTooBig = true;
		}
		else {
			// For example, mem[0] = 12 copies indices 0 through 12, which is 13 cells. The
			// ValueInfo objects are shared with the source, but the setters and clearGUIRows
			// replace cells with new objects rather than changing them.
			mem = Arrays.copyOf(other.mem, other.mem[0].value+1);
		}
		// The copy's stack is exactly sp cells long, so a setStack on the copy at index sp or
		// higher throws ArrayIndexOutOfBoundsException.
		stack = Arrays.copyOf(other.stack, other.sp);
		sp = other.sp;
		fp = other.fp;
		test_result = other.test_result;
		callStack = new LinkedList<Integer>(other.callStack);
		this.regs = new HashMap<String, ValueInfo>(other.regs);
  	}
	
	// ************************************************* Registers functions ***************************************************** //
	public void setRegister(String reg, Integer value, Integer guiTableRow) {
		ValueInfo registerData = new ValueInfo();
		registerData.value = value;
		registerData.guiTableRow = guiTableRow;
		this.regs.put(reg, registerData);
	}
	
	/**
	 * A register that was never set reads as 0, while one set with a null value returns null.
	 */
	public Integer getRegister(String reg) {
		ValueInfo registerData = this.regs.get(reg);
		if (registerData == null) {
			return 0;
		}
		return registerData.value;
	}
	
	// ************************************************* Stack functions ********************************************************** //
	public void setSp(int sp) {
		// Cells from the new sp to the old sp - 1 are nulled, so a later getStack on them throws
		// instead of returning a stale value.
		for (int i = this.sp - 1; i >= sp; i--) {
			stack[i] = null;
		}
		this.sp = sp;

	}
	
	public int getSp() {
		return sp;
	}
	
	/**
	 * The index must lie within the stackSize given to reset; it is not checked against sp.
	 */
	public void setStack(int index, Integer value, Integer guiTableRow, String color) {
		ValueInfo stackData = new ValueInfo();
		stackData.value = value;
		stackData.guiTableRow = guiTableRow;
		stackData.color = color;
		this.stack[index] = stackData;
	}
	
	public Integer getStack(int index) {
		if (stack[index] == null) throw new Error("Trying to read from an uninitialized stack cell: " + index);
		return stack[index].value;
	}
	
	// ************************************************* Memory functions ********************************************************* //
	public void setMem(int index, Integer value, Integer guiTableRow) {		
		ValueInfo memData = new ValueInfo();
		memData.value = value;
		memData.guiTableRow = guiTableRow;
		this.mem[index] = memData;
	}
	
	public Integer getMem(int index) {
		if (mem[index] == null) throw new Error("Trying to read from an uninitialized memory cell: " + index);
		return mem[index].value;
	}
		
	// ************************************************* General functions ******************************************************** //
	public void clearGUIRows() {
		for (int i = 0; i < this.stack.length; i++) {
			if (stack[i] == null) continue;
			ValueInfo newStackData = new ValueInfo();
			newStackData.value = stack[i].value;
			newStackData.color = stack[i].color;
			stack[i] = newStackData;
		}
		Map<String, ValueInfo> newRegs = new HashMap<String, ValueInfo>();
		for (Map.Entry<String, ValueInfo> entry : this.regs.entrySet()) {
			ValueInfo newRegData = new ValueInfo();
			newRegData.value = entry.getValue().value;
			newRegs.put(entry.getKey(), newRegData);
		}
		this.regs = newRegs;
		for (int i = 0; i < this.mem.length; i++) {
			if (mem[i] == null) continue;
			ValueInfo newMemData = new ValueInfo();
			newMemData.value = mem[i].value;
			mem[i] = newMemData;
		}
	}

	/**
	 * Only the arrays are replaced; sp, fp, registers, test result and call stack keep their
	 * values. A failed allocation, such as an OutOfMemoryError, is rethrown with a message naming
	 * cisc.h.
	 */
	public void reset(int memorySize, int stackSize) {
		try
		{
			mem = new ValueInfo[memorySize];
			stack = new ValueInfo[stackSize];
		}
		catch (Error e)
		{
			throw new Error("Memory or stack sizes defined in cisc.h are too big");
		}
	}
	
	// ************************************************* Actions functions ******************************************************** //
	
	/**
	 * Prints the stack, and the FP register
	 * @return the string
	 */
	public String buildStackString() {
		if (cachedStackString != null) return cachedStackString;
		StringBuilder result = new StringBuilder("<html><head><style>body { font-family: 'Segoe UI' } table { border-collapse:collapse; border-spacing: 0px; } table, td { border:1px solid black; }</style></head>");
		result.append("<body><table style='border: 0px'>");
		// When fp equals sp, the FP label sits on its own row above the top cell.
		if (fp == sp) result.append("<tr><td style='border: 0px'></td><td style='border: 0px'>FP</td></tr>");
		for (int i = sp - 1; i >= 0; i--) {
			// The topmost cell is drawn without a top border, unless it is cell 0.
			if (i > 0 && i == sp - 1) result.append("<tr><td style='border-top: 0px'>" );
			else result.append("<tr><td>");
			// A cell that was never written is shown as null.
			ValueInfo cell = stack[i] == null ? new ValueInfo() : stack[i];
			String color = cell.color;
			Integer row = cell.guiTableRow;
			if (row != null) {
				result.append("<a href='");
				if (color != null) {
					result.append(row).append("' style='text-decoration: none; font-weight: bold; color: ").append(color).append("'>");
				}
				else {
					result.append(row).append("' style='text-decoration: none; color: black'>");
				}
			}
			result.append(cell.value);
			if (row != null) {
				result.append("</a>");
			}
			result.append("</td>");
			// The href carries two numbers; for example fp = 5, sp = 8 and i = 7 gives "-5 -1".
			result.append("<td style='border: 0px'><a style='text-decoration: none; color: black' href='").append(fp-i-3).append(" ").append((sp-2-i)).append("'>");
			if (i == fp) result.append("FP = ");
			result.append(i).append("</a></td></tr>");
		}
		result.append("</table>Stack");
		result.append("</body></html>");
		return result.toString();
	}

	public String buildMemoryAndCallStackString() {
		StringBuilder result = new StringBuilder("<html><head><style>body { font-family: 'Segoe UI' } table { border-collapse:collapse; border-spacing: 0px; } table, td { border:1px solid black; }</style></head>");
		result.append("<body><table style='border: 0px'><tr>");
		// build CPU state table
		result.append("<td style='border: 0px'>");
		// Register names form the header row and their values form the second row, in the
		// HashMap's iteration order.
		StringBuilder tableRow1 = new StringBuilder("<tr style='background: #D3D3D3'>");
		StringBuilder tableRow2 = new StringBuilder("<tr>");
		tableRow1.append("<td style='font-weight: bold'>SP</TD>");
		tableRow1.append("<td style='font-weight: bold'>FP</TD>");
		tableRow2.append("<td>").append(this.sp).append("</td>");
		tableRow2.append("<td>").append(this.fp).append("</td>");
		if (regs.size() != 0) {
			for (Map.Entry<String, ValueInfo> entry : regs.entrySet()) {
				tableRow1.append("<td style='font-weight: bold'>").append(entry.getKey());
				tableRow1.append("</td>");
				tableRow2.append("<td>");
				ValueInfo regData = entry.getValue();
				if (regData.guiTableRow != null) {
					tableRow2.append("<a href='").append(regData.guiTableRow).append("' style='text-decoration: none; color: black'>");
				}
				tableRow2.append(regData.value);
				if (regData.guiTableRow != null) tableRow2.append("</a>");
				tableRow2.append("</td>");
			}
		}
		else {
			// SP, FP and Test Result columns are still drawn when no register exists.
			result.append("No registers were used");
		}
		tableRow1.append("<td style='font-weight: bold'>Test Result</td></tr>");
		tableRow2.append("<td>").append(this.test_result).append("</td></tr>");
		result.append("<table style='border: 0px'>");
		result.append(tableRow1);
		result.append(tableRow2).append("</table></td>");
		
		result.append("</tr><tr><td  style='border: 0px'>");
		// build memory table
		if (mem[0] != null) {
			if (!memTooBig) result.append("<p>Memory (").append(mem[0].value).append(" cells used):<br>");
			// Cells 1 to upperBound - 1 are listed ten per row, each row labelled by its first
			// index. Cell 0 is the grey first slot of the first row. For example, mem[0] = 25
			// shows cells 1 to 24.
			int upperBound = Math.min(mem[0].value, mem.length);
			result.append("<table style='border: 0px;'>");
			if (upperBound > 1) {
				appendHeader(result);
				result.append("<tr><td style='background: #D3D3D3; font-weight: bold'>0</td><td style='background: gray'>");
				int curLine = 1;
				for (int i = 1; i < upperBound; i++) {
					// curLine counts rows, so the column header repeats before rows 100, 200 and
					// so on. The loop stops at i = 10010, after row 10000 has started.
					if (i % 10 == 0) {
						if (i > 10000) break; // TODO, find a better hueristic here
						if (curLine % 10 == 0) {
							appendHeader(result);
						}
						curLine++;
						result.append("</tr><tr><td style='background: #D3D3D3; font-weight: bold'>");
						result.append(i).append("</td>");
					}
					String valueWithDefine = "null";
					String extraStyle = "";
					Integer row = null;
					if (mem[i] != null) {
						row = mem[i].guiTableRow;
						valueWithDefine = getValueWithDefine(mem[i].value);
						if (valueWithDefine.startsWith("T_") ) extraStyle = " style='color: blue'"; // display all T_ names in their respective cells in blue
					}
					result.append("<td").append(extraStyle).append(">");
					if (row != null) {
						result.append("<a href='").append(row);
						result.append("' style='text-decoration: none");
						// Plain links are black; a T_ name keeps the blue color from its cell.
						if (extraStyle.isEmpty()) result.append("; color: black");
						result.append("'>");
					}
					result.append(valueWithDefine);
					if (row != null) {
						result.append("</a>");
					}
					result.append("</td>");
				}
			}
			result.append("</tr></table></p>");
			if (memTooBig) {
				result.append("Sorry, memory is too big for me...");
			}
			result.append("</td></tr></table>");
		}
		

		// buildCallStack
		if (!callStack.isEmpty()) {
			result.append("<p>Call Stack:<br>");
			boolean firstTime = true;
			AssemblyFile file = data.getFile();
			for (int index : callStack) {
				if (firstTime) {
					result.append("&nbsp; > ");
					firstTime = false;
				}
				else {
					result.append("<br>&nbsp;&nbsp; - ");
				}
				result.append(file.getInstruction(index));
			}
			result.append("</p>");
		}
		result.append("</body></html>");
		return result.toString();
	}

	/**
	 * Column headers 0 to 9 match the i % 10 position of each memory cell in its row.
	 */
	private void appendHeader(StringBuilder result) {
		result.append("<tr style='background: #D3D3D3'><td></td>");
		for (int i=0; i < 10; i++) {
			result.append("<td style='padding: 10px; font-weight: bold'><center>").append(i).append("</center></td>");
		}
		result.append("</tr>");
	}


	/**
	 * Returns the reverse define only if it starts with T_; otherwise it returns the number in
	 * decimal, and "null" for a null value.
	 */
	public String getValueWithDefine(Integer value) {
		// use the T_ define name for the value if there is one
		AssemblyFile file = data.getFile();
		if (file != AssemblyFile.nullObject) {
			String def = file.getReverseDefine(value);
			if (def != null && def.startsWith("T_")) return def;
		}
		return String.valueOf(value); // no define set
	}
	
	
}
