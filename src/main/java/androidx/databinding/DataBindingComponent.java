package androidx.databinding;

/**
 * The component interface the data-binding compiler generates for an app that declares no
 * instance binding adapters: it has no members. DataBinderMapper and ViewDataBinding name it.
 */
public interface DataBindingComponent {
}
