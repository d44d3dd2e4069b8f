package androidx.databinding;

import com.zaldelia.sp.AppDataBinderMapper;

/**
 * The mapper DataBindingUtil creates when first used (a Gradle build generates it). It merges the
 * app's mapper, AppDataBinderMapper, which brings in its own dependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new AppDataBinderMapper());
    }
}
