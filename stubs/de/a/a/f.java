// Stand-in for a shortened name of exp4j's expression builder (de.a.a.f): hands on to
// de.congrace.exp4j.ExpressionBuilder. a(name) declares a variable, a(name, value) declares it
// with a value, a() parses the formula and gives an expression whose a() computes the value.
package de.a.a;

import de.congrace.exp4j.ExpressionBuilder;

public class f {

    private final ExpressionBuilder mBuilder;

    public f(String expression) {
        mBuilder = new ExpressionBuilder(expression);
    }

    public f a(String name) {
        mBuilder.withVariableNames(name);
        return this;
    }

    public f a(String name, double value) {
        mBuilder.withVariable(name, value);
        return this;
    }

    public Calculable a() throws Exception {
        return new Calculable(mBuilder.build());
    }

    /** A parsed formula. */
    public static class Calculable {
        private final de.congrace.exp4j.Calculable mCalculable;

        Calculable(de.congrace.exp4j.Calculable calculable) {
            mCalculable = calculable;
        }

        public double a() {
            return mCalculable.calculate();
        }
    }
}
