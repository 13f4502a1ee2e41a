package androidx.databinding;

/**
 * What the data-binding compiler generates for this app: the mapper that DataBindingUtil loads,
 * merging the app's own mapper (which in turn pulls in the adapters library's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.ixnovik.app.DataBinderMapperImpl());
  }
}
