/*
 * JUnit tests that drive DataState through a small assembly file and check its registers, memory
 * and stack cells, the errors raised on reading unwritten cells, snapshot copies made with the
 * copy constructor, and the HTML built for the stack, memory, registers and call stack. setUp runs
 * before every test, so each test starts from a newly built and reset state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DataStateTest {
	/**
	 * Both T_INTEGER and T_OTHER use 945311, and AssemblyFile keeps only the first, so T_INTEGER
	 * is the expected name. The include line and the empty line are dropped, leaving PUSH(R0)
	 * (trimmed) as instruction 0 and CALL(F) as instruction 1.
	 */
	private final AssemblyFile file = new AssemblyFile(List.of("#include \"cisc.h\"", "#define T_INTEGER 945311",
			"#define T_OTHER 945311", "#define SIZE 5", "#define T_NEG -1", "", "  PUSH(R0)  ", "CALL(F)"));
	private DataState state;
	
	@BeforeEach
	public void setUp() {
		state = new DataState(new Data(file));
		state.reset(20, 3);
	}
	
	@Test
	public void registers() {
		state.setRegister("R1", 5, null);
		assertEquals(5, state.getRegister("R1"));
		// A register that was never set reads as 0, while unwritten memory and stack cells throw.
		assertEquals(0, state.getRegister("R2"));
	}
	
	@Test
	public void memory() {
		state.setMem(1, 9, null);
		assertEquals(9, state.getMem(1));
		// Cell 2 was never written, so reading it raises an Error whose message names the index.
		assertEquals("Trying to read from an uninitialized memory cell: 2", assertThrows(Error.class, () -> state.getMem(2)).getMessage());
	}
	
	@Test
	public void stackPushAndPop() {
		assertEquals("Trying to read from an uninitialized stack cell: 0", assertThrows(Error.class, () -> state.getStack(0)).getMessage());
		state.setStack(0, 7, null, null);
		state.setStack(1, 8, null, null);
		state.setStack(2, 9, null, null);
		state.setSp(3);
		assertEquals(9, state.getStack(2));
		// Lowering sp to 1 makes cells 1 and 2 unreadable even though they were written, while
		// cell 0 below sp still holds 7.
		state.setSp(1);
		assertEquals("Trying to read from an uninitialized stack cell: 1", assertThrows(Error.class, () -> state.getStack(1)).getMessage());
		assertEquals("Trying to read from an uninitialized stack cell: 2", assertThrows(Error.class, () -> state.getStack(2)).getMessage());
		assertEquals(7, state.getStack(0));
	}
	
	@Test
	public void resetTooBig() {
		// A size of Integer.MAX_VALUE is refused with an Error instead of being allocated.
		assertEquals("Memory or stack sizes defined in cisc.h are too big", assertThrows(Error.class, () -> state.reset(Integer.MAX_VALUE, 1)).getMessage());
	}
	
	@Test
	public void copyIsSnapshot() {
		state.setMem(0, 2, null);
		state.setMem(1, 5, null);
		state.setStack(0, 7, null, null);
		state.setSp(1);
		state.setRegister("R1", 3, null);
		state.callStack.push(1);
		// The copy must not follow later writes to state, including pushes onto callStack.
		DataState snapshot = new DataState(state);
		state.setMem(1, 99, null);
		state.setStack(0, 99, null, null);
		state.setSp(0);
		state.setRegister("R1", 99, null);
		state.callStack.push(0);
		assertEquals(5, snapshot.getMem(1));
		assertEquals(7, snapshot.getStack(0));
		assertEquals(1, snapshot.getSp());
		assertEquals(3, snapshot.getRegister("R1"));
		assertEquals(List.of(1), List.copyOf(snapshot.callStack));
		
		// Cell 0 holds the used-cell count, as the "3 cells used" checks below show, and a count
		// of 3001 makes the memory text print an apology instead of the cells.
		state.setMem(0, 3001, null);
		String tooBig = new DataState(state).buildMemoryAndCallStackString();
		assertTrue(tooBig.contains("Sorry, memory is too big for me..."));
	}
	
	@Test
	public void clearGUIRowsOnSnapshot() {
		state.setMem(0, 2, null);
		state.setMem(1, 5, 11);
		state.setStack(0, 7, 12, "red");
		state.setSp(1);
		state.setRegister("R1", 3, 13);
		DataState snapshot = new DataState(state);
		// Clearing the snapshot's rows removes its links but leaves the original's links (rows 12
		// and 11) until the original is cleared itself.
		snapshot.clearGUIRows();
		String stack = snapshot.buildStackString();
		String memory = snapshot.buildMemoryAndCallStackString();
		assertFalse(stack.contains("<a href='"));
		assertFalse(memory.contains("<a href='"));
		assertTrue(stack.contains("<td>7</td>"));
		assertTrue(memory.contains("<td>5</td>"));
		assertTrue(memory.contains("<td>3</td>"));
		assertTrue(state.buildStackString().contains("<a href='12'"));
		assertTrue(state.buildMemoryAndCallStackString().contains("<a href='11'"));
		state.clearGUIRows();
		assertFalse(state.buildStackString().contains("<a href='"));
	}
	
	@Test
	public void buildStackString() {
		state.setStack(0, 7, null, null);
		state.setStack(1, 8, 12, "red");
		state.setSp(2);
		state.fp = 1;
		String text = state.buildStackString();
		// Cell 1, given row 12 and red, is drawn as a bold red link and appears before cell 0, so
		// the stack is printed top first.
		int top = text.indexOf("<a href='12' style='text-decoration: none; font-weight: bold; color: red'>8</a>");
		assertTrue(top >= 0);
		assertTrue(top < text.indexOf("<td>7</td>"));
		assertTrue(text.contains("href='-3 -1'>FP = 1</a>"));
		state.fp = 2;
		// With fp equal to sp (both 2), FP is drawn as a borderless marker cell.
		assertTrue(state.buildStackString().contains("<td style='border: 0px'>FP</td>"));
		state.setSp(3);
		// Raising sp to 3 shows the unwritten cell 2 as null.
		assertTrue(state.buildStackString().contains("<td style='border-top: 0px'>null</td>"));
	}
	
	@Test
	public void buildMemoryAndCallStackString() {
		String empty = new DataState(state).buildMemoryAndCallStackString();
		assertTrue(empty.contains("No registers were used"));
		assertTrue(empty.contains("Memory (0 cells used)"));
		state.setMem(0, 3, null);
		state.setMem(1, 945311, 4);
		state.setMem(2, 5, null);
		state.setStack(0, 7, null, null);
		state.setStack(1, 8, null, null);
		state.setSp(2);
		state.fp = 1;
		state.setRegister("R0", 42, null);
		state.test_result = 7;
		state.callStack.push(0);
		state.callStack.push(1);
		String text = state.buildMemoryAndCallStackString();
		assertTrue(text.contains("<td style='font-weight: bold'>R0</td>"));
		// The row matches the values set above, in order: sp 2, fp 1, R0 42 and test_result 7.
		assertTrue(text.contains("<tr><td>2</td><td>1</td><td>42</td><td>7</td></tr>"));
		assertTrue(text.contains("Memory (3 cells used)"));
		// 945311 in cell 1 is shown by its first define name, in blue and linked to row 4,
		// followed by cell 2's 5.
		assertTrue(text.contains("<td style='color: blue'><a href='4' style='text-decoration: none'>T_INTEGER</a></td><td>5</td>"));
		// Instruction 1 was pushed last, so CALL(F) is listed first with the > marker and PUSH(R0)
		// follows.
		assertTrue(text.contains("&nbsp; > CALL(F)<br>&nbsp;&nbsp; - PUSH(R0)</p>"));
	}
	
	@Test
	public void memoryTextShowsLaterChanges() {
		state.setMem(0, 3, null);
		state.setMem(1, 5, null);
		state.setMem(2, 6, null);
		// Building the text once must not freeze it; the second build has to show the new cell,
		// register and test_result.
		state.buildMemoryAndCallStackString();
		state.setMem(1, 8, null);
		state.setRegister("R2", 42, null);
		state.test_result = 9;
		String text = state.buildMemoryAndCallStackString();
		assertTrue(text.contains("<td>8</td><td>6</td>"));
		assertTrue(text.contains("<td>42</td><td>9</td></tr>"));
	}
	
	@Test
	public void getValueWithDefine() {
		assertEquals("T_INTEGER", state.getValueWithDefine(945311));
		assertEquals("T_NEG", state.getValueWithDefine(-1));
		assertEquals("5", state.getValueWithDefine(5));
		// The empty file has no defines, so the number is printed as it is.
		assertEquals("945311", new DataState(new Data(AssemblyFile.nullObject)).getValueWithDefine(945311));
	}
}
