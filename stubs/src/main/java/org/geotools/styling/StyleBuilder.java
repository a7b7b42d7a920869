/* Stand-in for the feature library's styling API: builds styles as plain holders. */
package org.geotools.styling;

import java.awt.Color;

import org.geotools.filter.Expression;
import org.geotools.filter.Filter;
import org.geotools.filter.FilterFactory;
import org.geotools.filter.FilterFactoryFinder;
import org.geotools.filter.IllegalFilterException;

/**
 * Builds styles as plain holders over arrays that are copied on every get and set, and several
 * factory methods here drop arguments that the library's StyleBuilder keeps.
 */
public class StyleBuilder {
    private final FilterFactory ff = FilterFactoryFinder.createFilterFactory();

    public Expression attributeExpression(String attributeName) throws IllegalFilterException {
        if (attributeName == null || attributeName.isEmpty()) throw new IllegalFilterException("no attribute name");
        return ff.createAttributeExpression(attributeName);
    }

    public Expression literalExpression(int value) {
        return ff.createLiteralExpression(value);
    }

    /**
     * Only the two colours are kept; the well-known name and border width are ignored here,
     * whereas the library's builder sets both on the mark.
     */
    public Mark createMark(String wellKnownName, Color fill, Color border, double borderWidth) {
        return new MarkImpl(fill, border);
    }

    /**
     * Only the mark is kept; the library's builder also uses the external graphic and symbol.
     */
    public Graphic createGraphic(ExternalGraphic external, Mark mark, Symbol symbol) {
        return new GraphicImpl(mark);
    }

    public PointSymbolizer createPointSymbolizer() {
        return new PointSymbolizerImpl();
    }

    public LineSymbolizer createLineSymbolizer() {
        return new LineSymbolizerImpl();
    }

    public Stroke createStroke(Expression color, Expression width) {
        return new StrokeImpl(color, width);
    }

    public Rule createRule(Symbolizer symbolizer) {
        RuleImpl r = new RuleImpl();
        r.setSymbolizers(new Symbolizer[] {symbolizer});
        return r;
    }

    /**
     * The feature type name is ignored here; the library's builder sets it on the style.
     */
    public FeatureTypeStyle createFeatureTypeStyle(String featureTypeName, Rule[] rules) {
        return new FeatureTypeStyleImpl(rules);
    }

    public Style createStyle() {
        return new StyleImpl();
    }

    /** A style with one feature type style holding one rule with the symbolizer. */
    public Style createStyle(Symbolizer symbolizer) {
        Style s = new StyleImpl();
        s.setFeatureTypeStyles(new FeatureTypeStyle[] {
            createFeatureTypeStyle(null, new Rule[] {createRule(symbolizer)})});
        return s;
    }

    private static final class MarkImpl implements Mark {
        final Color fill, border;
        MarkImpl(Color fill, Color border) {
            this.fill = fill; this.border = border;
        }
        public Color getFillColor() { return fill; }
        public Color getBorderColor() { return border; }
    }

    private static final class GraphicImpl implements Graphic {
        final Mark mark;
        GraphicImpl(Mark mark) {
            this.mark = mark;
        }
        public Mark getMark() { return mark; }
    }

    /** The map editor draws each feature's default geometry, so the property name is not kept. */
    private static class SymbolizerImpl implements Symbolizer {
        public void setGeometryPropertyName(String name) { }
    }

    private static final class PointSymbolizerImpl extends SymbolizerImpl implements PointSymbolizer {
        Graphic graphic;
        public Graphic getGraphic() { return graphic; }
        public void setGraphic(Graphic g) { graphic = g; }
    }

    private static final class LineSymbolizerImpl extends SymbolizerImpl implements LineSymbolizer {
        Stroke stroke;
        public Stroke getStroke() { return stroke; }
        public void setStroke(Stroke s) { stroke = s; }
    }

    private static final class StrokeImpl implements Stroke {
        final Expression color, width;
        StrokeImpl(Expression color, Expression width) { this.color = color; this.width = width; }
        public Expression getColor() { return color; }
        public Expression getWidth() { return width; }
    }

    private static final class RuleImpl implements Rule {
        Symbolizer[] symbolizers = new Symbolizer[0];
        Filter filter;
        boolean elseFilter;
        public Symbolizer[] getSymbolizers() { return symbolizers.clone(); }
        public void setSymbolizers(Symbolizer[] s) { symbolizers = s.clone(); }
        public Filter getFilter() { return filter; }
        public void setFilter(Filter f) { filter = f; }
        public boolean isElseFilter() { return elseFilter; }
        public void setIsElseFilter(boolean b) { elseFilter = b; }
    }

    private static final class FeatureTypeStyleImpl implements FeatureTypeStyle {
        Rule[] rules;
        FeatureTypeStyleImpl(Rule[] rules) { this.rules = rules.clone(); }
        public Rule[] getRules() { return rules.clone(); }
    }

    private static final class StyleImpl implements Style {
        FeatureTypeStyle[] styles = new FeatureTypeStyle[0];
        public FeatureTypeStyle[] getFeatureTypeStyles() { return styles.clone(); }
        public void setFeatureTypeStyles(FeatureTypeStyle[] s) { styles = s.clone(); }
    }

}
