// Stand-in for an obfuscated expression builder (de.a.a.f): parses an arithmetic formula
// (numbers, + - * /, unary minus, parentheses and declared variables) and evaluates it.
// a(name) declares a variable, a(name, value) declares it with a value, a() parses the formula
// (throwing IllegalArgumentException on a syntax error or an undeclared name) and gives an
// expression whose a() computes the value.
package de.a.a;

import java.util.HashMap;
import java.util.Map;

public class f {

    private final String mText;
    private final Map<String, Double> mVariables = new HashMap<String, Double>();

    public f(String expression) {
        mText = expression;
    }

    public f a(String name) {
        if (!mVariables.containsKey(name)) {
            mVariables.put(name, null);
        }
        return this;
    }

    public f a(String name, double value) {
        mVariables.put(name, value);
        return this;
    }

    public Calculable a() {
        Parser p = new Parser(mText, mVariables);
        Node root = p.expression();
        p.skipSpaces();
        if (p.pos < mText.length()) {
            throw new IllegalArgumentException("Unexpected '" + mText.charAt(p.pos) + "' at " + p.pos + " in: " + mText);
        }
        return new Calculable(root, new HashMap<String, Double>(mVariables));
    }

    /** A parsed formula. */
    public static class Calculable {
        private final Node mRoot;
        private final Map<String, Double> mValues;

        Calculable(Node root, Map<String, Double> values) {
            mRoot = root;
            mValues = values;
        }

        public double a() {
            return mRoot.eval(mValues);
        }
    }

    private abstract static class Node {
        abstract double eval(Map<String, Double> values);
    }

    private static class Constant extends Node {
        final double value;
        Constant(double value) { this.value = value; }
        double eval(Map<String, Double> values) { return value; }
    }

    private static class Variable extends Node {
        final String name;
        Variable(String name) { this.name = name; }
        double eval(Map<String, Double> values) {
            Double v = values.get(name);
            if (v == null) {
                throw new IllegalStateException("No value for variable " + name);
            }
            return v;
        }
    }

    private static class Negate extends Node {
        final Node operand;
        Negate(Node operand) { this.operand = operand; }
        double eval(Map<String, Double> values) { return -operand.eval(values); }
    }

    private static class Binary extends Node {
        final char op;
        final Node left, right;
        Binary(char op, Node left, Node right) { this.op = op; this.left = left; this.right = right; }
        double eval(Map<String, Double> values) {
            double l = left.eval(values), r = right.eval(values);
            switch (op) {
                case '+': return l + r;
                case '-': return l - r;
                case '*': return l * r;
                default: return l / r;
            }
        }
    }

    /** Recursive descent: expression = term {(+|-) term}; term = factor {(*|/) factor};
     *  factor = (+|-) factor | number | name | ( expression ). */
    private static class Parser {
        final String text;
        final Map<String, Double> declared;
        int pos = 0;

        Parser(String text, Map<String, Double> declared) {
            this.text = text;
            this.declared = declared;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        boolean take(char c) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        Node expression() {
            Node node = term();
            while (true) {
                if (take('+')) node = new Binary('+', node, term());
                else if (take('-')) node = new Binary('-', node, term());
                else return node;
            }
        }

        Node term() {
            Node node = factor();
            while (true) {
                if (take('*')) node = new Binary('*', node, factor());
                else if (take('/')) node = new Binary('/', node, factor());
                else return node;
            }
        }

        Node factor() {
            if (take('+')) return factor();
            if (take('-')) return new Negate(factor());
            if (take('(')) {
                Node inner = expression();
                if (!take(')')) throw error("')' expected");
                return inner;
            }
            skipSpaces();
            int start = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
                if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                    int mark = pos++;
                    if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
                    if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                        while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                    } else {
                        pos = mark; // not an exponent
                    }
                }
                try {
                    return new Constant(Double.parseDouble(text.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw error("bad number '" + text.substring(start, pos) + "'");
                }
            }
            if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
                String name = text.substring(start, pos);
                if (!declared.containsKey(name)) throw error("unknown variable '" + name + "'");
                return new Variable(name);
            }
            throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + pos + " in: " + text);
        }
    }
}
