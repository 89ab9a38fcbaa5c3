package helper;

import json.JsonMapper;

/**
 * MainActivity's JsonMapper.
 */
public class LifecycleHelper extends JsonMapper {
}
