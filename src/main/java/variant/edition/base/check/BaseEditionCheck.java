package variant.edition.base.check;

/**
 * Base of the edition checks of the app's variants (LiteEditionCheck).
 */
public abstract class BaseEditionCheck {
}
