/*
 * Parses a Type 4 calculator program once into nested lists and interprets it on every compute. In
 * those lists a Double is a literal, a String is an operator name and a List is a procedure. The
 * operand stack and its pointer are instance fields, which is why compute is synchronized. Inputs
 * are pushed in order, the program runs, and the outputs are popped back off. run executes a
 * procedure conditionally and skips the if or ifelse token that follows it without reading that
 * token.
 */
package com.solvalio.android.pdfViewer.function;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Type 4 function: a PostScript calculator program, run on a stack of numbers (booleans are 1
 * and 0).
 */
class PostScriptFunction extends PdfFunction {

	private final List<Object> program;
	/**
	 * sp is both the number of values on the stack and the index of the next free slot.
	 */
	private double[] stack = new double[100];
	private int sp;

	PostScriptFunction(String source) {
		// Spaces are added around braces so that "{2 mul}" splits into separate tokens.
		StringTokenizer t = new StringTokenizer(source.replace("{", " { ").replace("}", " } ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The first token is taken as the opening brace, and parse then reads up to its matching
		// closing brace.
		t.nextToken(); // the outer {
		program = parse(t);
	}

	private static List<Object> parse(StringTokenizer t) {
		List<Object> proc = new ArrayList<Object>();
		while (t.hasMoreTokens()) {
			String tok = t.nextToken();
			if (tok.equals("}")) { //$NON-NLS-1$
				break;
			} else if (tok.equals("{")) { //$NON-NLS-1$
				// Nested procedures recurse, and each parse call returns at its own closing brace.
				proc.add(parse(t));
			} else {
				try {
					// Only tokens that parse as numbers become literals. true, false and operator
					// names stay strings.
					proc.add(Double.valueOf(tok));
				} catch (NumberFormatException e) {
					proc.add(tok);
				}
			}
		}
		return proc;
	}

	@Override
	protected synchronized float[] compute(float[] in) {
		sp = 0;
		for (float v : in) {
			push(v);
		}
		run(program);
		// Outputs are counted by the Range pairs when range is set, and otherwise by everything
		// left on the stack. Popping fills from the last slot, so the deepest value becomes output
		// 0.
		float[] out = new float[range != null ? range.length / 2 : sp];
		for (int i = out.length - 1; i >= 0; i--) {
			out[i] = (float) pop();
		}
		return out;
	}

	private void push(double v) {
		stack[sp++] = v;
	}

	private double pop() {
		return stack[--sp];
	}

	private void push(boolean b) {
		push(b ? 1 : 0);
	}

	@SuppressWarnings("unchecked")
	private void run(List<Object> proc) {
		for (int i = 0; i < proc.size(); i++) {
			Object op = proc.get(i);
			if (op instanceof Double) {
				push((Double) op);
			} else if (op instanceof List) {
				List<Object> p1 = (List<Object>) op;
				// Two procedures in a row form bool {p1} {p2} ifelse. Procedures are never pushed,
				// so the boolean is on top. i += 2 steps over p2 and the ifelse name.
				if (proc.get(i + 1) instanceof List) {
					List<Object> p2 = (List<Object>) proc.get(i + 1);
					i += 2;
					run(pop() != 0 ? p1 : p2);
				} else {
					// A single procedure is the if form, so the following if name is skipped.
					i++;
					if (pop() != 0) {
						run(p1);
					}
				}
			} else {
				operator((String) op);
			}
		}
	}

	private void operator(String op) {
		double b;
		double a;
		switch (op) {
		case "abs": push(Math.abs(pop())); break; //$NON-NLS-1$
		case "neg": push(-pop()); break; //$NON-NLS-1$
		case "ceiling": push(Math.ceil(pop())); break; //$NON-NLS-1$
		case "floor": push(Math.floor(pop())); break; //$NON-NLS-1$
		// Halves round upward: -2.5 becomes -2.
		case "round": push(Math.floor(pop() + 0.5)); break; //$NON-NLS-1$
		// The cast to long truncates toward zero: -2.7 becomes -2.
		case "truncate": case "cvi": push((long) pop()); break; //$NON-NLS-1$ //$NON-NLS-2$
		case "cvr": break; //$NON-NLS-1$
		case "sqrt": push(Math.sqrt(pop())); break; //$NON-NLS-1$
		// Angles are in degrees, as with atan below.
		case "sin": push(Math.sin(Math.toRadians(pop()))); break; //$NON-NLS-1$
		case "cos": push(Math.cos(Math.toRadians(pop()))); break; //$NON-NLS-1$
		case "ln": push(Math.log(pop())); break; //$NON-NLS-1$
		case "log": push(Math.log10(pop())); break; //$NON-NLS-1$
		// Any non-zero value counts as true, and the result is 1 or 0.
		case "not": push(pop() == 0); break; //$NON-NLS-1$
		case "true": push(true); break; //$NON-NLS-1$
		case "false": push(false); break; //$NON-NLS-1$
		// Drops the top value without reading it.
		case "pop": sp--; break; //$NON-NLS-1$
		case "dup": push(stack[sp - 1]); break; //$NON-NLS-1$
		case "exch": b = pop(); a = pop(); push(b); push(a); break; //$NON-NLS-1$
		// sp is read before pop runs, so the old sp-2-n equals the new sp-1-n. For example, a b c
		// 1 index pushes b.
		case "index": push(stack[sp - 2 - (int) pop()]); break; //$NON-NLS-1$
		case "copy": { //$NON-NLS-1$
			int n = (int) pop();
			// Duplicates the top n values: a b 2 copy leaves a b a b.
			System.arraycopy(stack, sp - n, stack, sp, n);
			sp += n;
			break;
		}
		case "roll": { //$NON-NLS-1$
			int j = (int) pop();
			int n = (int) pop();
			double[] part = new double[n];
			for (int k = 0; k < n; k++) {
				// A positive j moves values toward the top: a b c 3 1 roll leaves c a b.
				part[Math.floorMod(k + j, n)] = stack[sp - n + k];
			}
			System.arraycopy(part, 0, stack, sp - n, n);
			break;
		}
		default:
			// Every other name is handled as a binary operator. Two values are popped first, with
			// b taken from the top.
			b = pop();
			a = pop();
			binary(op, a, b);
		}
	}

	private void binary(String op, double a, double b) {
		switch (op) {
		case "add": push(a + b); break; //$NON-NLS-1$
		case "sub": push(a - b); break; //$NON-NLS-1$
		case "mul": push(a * b); break; //$NON-NLS-1$
		case "div": push(a / b); break; //$NON-NLS-1$
		// Integer division and remainder work on operands truncated to long, so they round toward
		// zero.
		case "idiv": push((long) a / (long) b); break; //$NON-NLS-1$
		case "mod": push((long) a % (long) b); break; //$NON-NLS-1$
		case "exp": push(Math.pow(a, b)); break; //$NON-NLS-1$
		// The result is normalised to [0, 360): -1 0 atan gives atan2(-1, 0) = -90, plus 360,
		// which is 270.
		case "atan": push((Math.toDegrees(Math.atan2(a, b)) + 360) % 360); break; //$NON-NLS-1$
		// With booleans stored as 1 and 0, these bitwise operations act as logical and, or and
		// xor.
		case "and": push((long) a & (long) b); break; //$NON-NLS-1$
		case "or": push((long) a | (long) b); break; //$NON-NLS-1$
		case "xor": push((long) a ^ (long) b); break; //$NON-NLS-1$
		// A negative shift count shifts right, and the shift keeps the sign.
		case "bitshift": push(b >= 0 ? (long) a << (long) b : (long) a >> (long) -b); break; //$NON-NLS-1$
		case "eq": push(a == b); break; //$NON-NLS-1$
		case "ne": push(a != b); break; //$NON-NLS-1$
		case "gt": push(a > b); break; //$NON-NLS-1$
		case "ge": push(a >= b); break; //$NON-NLS-1$
		case "lt": push(a < b); break; //$NON-NLS-1$
		case "le": push(a <= b); break; //$NON-NLS-1$
		default:
			throw new IllegalArgumentException("Unknown operator " + op); //$NON-NLS-1$
		}
	}
}
