package androidx.databinding;

/**
 * Supplies the instances of binding-adapter classes to the bindings. A data-binding compiler
 * generates it with one getter per adapter class; the app declares no binding adapters, so it is
 * empty.
 */
public interface DataBindingComponent {
}
