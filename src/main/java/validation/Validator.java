package validation;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 간이 유효성 체크기
 * <p>
 * <pre>
 * 
 * 클래스에 선언한  {@link Validated} Annotation 을 체크하여, 유효성 검사를 수행한다. 
 * 모든 항목을 검사한 후 결과를 {@link Set} 형태로 반환하여, 어느 필드에서 어떤 유효성 검사가 실패했는지 알려준다. 
 * 시스템 부하를 감소시키기 위해 위해 {@link java.lang.reflect.Field}, {@link Validated} 등의 정보를 캐시한다.
 * 
 * </pre>
 * 
 */
public class Validator {

	private final static Logger LOG = Logger.getLogger("snmcommons.SimpleValidator");
	/**
	 * Per runtime class, built on the first validate call and reused afterwards. Classes without
	 * Validated are cached too.
	 */
	HashMap<Class<?>, ClassMetadata<?>> metadataCache = new HashMap<Class<?>, ClassMetadata<?>>();

	/**
	 * Annotation 객체에 {@link Constraint} 가 선언되어 있으면 해당 객체는 유효성 검사객체이다.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	List<ConstraintValidator<? extends Annotation, ?>> getConstraints(Annotation[] annotations) {
		// Annotations without Constraint add nothing, so the list may be empty. Its order follows
		// the annotation array.
		List validators = new ArrayList();
		for (Annotation annotation : annotations) {
			collectValidators(annotation, validators);
		}
		return validators;
	}

	/**
	 * 반환된 Constraint Violation Set 에서 오류 메시지를 생성한다.
	 */
	public String buildErrorMessage(Set<ConstraintViolation> cvset) {
		StringBuilder sb = new StringBuilder();
		sb.append("Validation Error : ");
		// Entries are joined by commas with no trailing comma. An empty set yields only the
		// prefix, and order follows the set's iteration.
		int i = 0;
		for (ConstraintViolation cv : cvset) {
			if (i++ > 0) {
				sb.append(",");
			}
			sb.append(cv.toString());
		}
		return sb.toString();
	}

	/**
	 * 제약 조건 체크기를 생성한다.
	 */
	@SuppressWarnings("unchecked")
	<A extends Annotation> ConstraintValidator createValidator(A annotation, Class<? extends ConstraintValidator<A, ?>> validatorClass) {
		try {
			// A new instance is made per annotation occurrence and needs an accessible no-argument
			// constructor. Reflection errors are rethrown unchecked.
			ConstraintValidator instance = validatorClass.newInstance();
			instance.initialize(annotation);
			return instance;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	<A extends Annotation> void collectValidators(A annotation, List<ConstraintValidator<?, ?>> validators) {
		Constraint c = annotation.annotationType().getAnnotation(Constraint.class);
		// 제약 조건 정보가 존재하지 않음.
		if (c == null) {
			return;
		}

		Class[] constraintClasses = c.validatedBy();

		// A Constraint whose validatedBy list is empty is rejected rather than ignored.
		if (constraintClasses.length == 0) {
			throw new IllegalArgumentException("No validator found!!");
		}

		for (Class i : constraintClasses) {
			validators.add(createValidator(annotation, i));
		}
	}

	/**
	 * 하나의 {@link Object} 에 대한 유효성 검사를 수행한다.
	 * <p>
	 * 각각의 '유효성 검사기'가 수행되면서 발생한 유효성 검사 결과를 '유효성 검사 메시지' 객체로 생성한다. <br>
	 * 해당 클래스에 {@link Validated} 가 존재하지 않는 경우는
	 * 유효성 검사를 하지 않고 empty Set 객체를 반환한다.
	 * <p>
	 * 유효성 검사 클래스의 처리순서 <br>
	 * 클래스 메타데이터 ( 캐시에 클래스 객체가 없는 경우 ) <br>
	 * 1) 해당 클래스에 Annotaion 검사를 수행한다. <br>
	 * 2) Annotation 에 유효성 검사가 존재하면, 정보를 수집한다. <br>
	 * 3) 클래스 필드 메타데이터 ( 아래 기능 수행) <br>
	 * 3-1) 상위 클래스의 필드를 포함한 필드 리스트를 만든다. <br>
	 * 3-2) 각 필드에 유효성검사에 대한 메타 데이터를 및 Setting 수행한다. (Accessible 속성을 부여) <br>
	 * 
	 * 유효성 검사 <br>
	 * 1) {@link Validated} 가 존재하지 않는 경우 유효성 검사를 하지 않고 반환한다. <br>
	 * 2) 해당 클래스에 설정된 Validation 처리를 한다. <br>
	 * 3) 필드에 대한 검사기능을 수행한다. <br>
	 * 
	 * @param value 검사할 객체
	 * @return 유효성 검사에 실패한 항목
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Set<ConstraintViolation> validate(T value) {
		// ConstraintViolation does not override equals, so every failure stays a separate entry.
		Set<ConstraintViolation> ret = new HashSet<ConstraintViolation>();

		// Keyed by the exact runtime class, so a subclass gets its own entry. A null value fails
		// here.
		ClassMetadata<T> cm = (ClassMetadata<T>) metadataCache.get(value.getClass());
		if (cm == null) {
			Class clz = value.getClass();
			// Validated is not declared Inherited, so a subclass of an annotated class is
			// validated only if it carries the annotation itself.
			boolean isValidate = (clz.getAnnotation(Validated.class) != null) ? true : false;
			cm = new ClassMetadata<T>();
			cm.setValidated(isValidate);

			if (isValidate) {
				List<ConstraintValidator<? extends Annotation, ?>> classLevelConstraintValidator = getConstraints(clz.getAnnotations());
				cm.setClassValidators(classLevelConstraintValidator);
				List<Field> fields = new ArrayList<Field>();

				// Walks up to Object so inherited fields are checked too. Subclass fields come
				// before superclass fields.
				while (clz != null) {
					fields.addAll(Arrays.asList(clz.getDeclaredFields()));
					clz = clz.getSuperclass();
				}

				for (Field field : fields) {
					List<ConstraintValidator<? extends Annotation, ?>> fieldLevelConstraintValidator = getConstraints(field.getAnnotations());
					// Only fields with at least one constraint are kept and made accessible, so
					// private fields can be read later.
					if (fieldLevelConstraintValidator.size() > 0) {
						field.setAccessible(true);
						cm.addField(field, fieldLevelConstraintValidator);
					}
				}
			}
			metadataCache.put(value.getClass(), cm);
		}

		if (!cm.isValidated()) {
			return ret;
		}

		// 유효성 검사를 수행한다.
		for (ConstraintValidator cv : cm.getClassValidators()) {
			// Class-level validators receive the whole object. The context argument is always
			// null.
			if (!cv.isValid(value, null)) {
				ConstraintViolation cvmsg = new ConstraintViolation(value.getClass().getSimpleName(), value, cv);
				ret.add(cvmsg);
				LOG.fine("InValid Object : " + cvmsg.toString());
			}
		}

			for (ClassMetadata.FieldMetadata fm : cm.getFields()) {
					Field field = fm.getField();
				try {
					// An unreadable field is skipped after printing its stack trace, and the
					// remaining fields still run.
					Object fieldValue = field.get(value);
					for (ConstraintValidator cvf  : fm.getValidators()) {
						if (!cvf.isValid(fieldValue, null)) {
							// not pass
							ConstraintViolation cvmsg = new ConstraintViolation(field.getName(), fieldValue, cvf);
							ret.add(cvmsg);
							LOG.fine("InValid Field : " + cvmsg.toString());
						}
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		return ret;
	}


	/**
	 * 클래스 메타데이터
	 * 
	 */
	static class ClassMetadata<T> {
		/**
		 * When false, no validators were collected and both lists stay empty.
		 */
		boolean validated;
		List<ConstraintValidator<? extends Annotation, ?>> classValidators;
		List<FieldMetadata> fields;

		public ClassMetadata(){
			this.fields=new ArrayList<FieldMetadata>();
			this.classValidators=new ArrayList<ConstraintValidator<? extends Annotation, ?>>();
					
		}
		
		/**
		 * 필드객체 및 유효성 검사용 메타데이터를 추가한다.
		 */
		void addField(Field field, List<ConstraintValidator<? extends Annotation, ?>> validators) {
			fields.add(new FieldMetadata(field, validators));
		}

		List<ConstraintValidator<? extends Annotation, ?>> getClassValidators() {
			return classValidators;
		}

		List<FieldMetadata> getFields() {
			return fields;
		}

		boolean isValidated() {
			return validated;
		}

		void setClassValidators(List<ConstraintValidator<? extends Annotation, ?>> classValidators) {
			this.classValidators = classValidators;
		}

		void setValidated(boolean isValidated) {
			this.validated = isValidated;
		}

		static class FieldMetadata {
			Field field;
			List<ConstraintValidator<? extends Annotation, ?>> validators;

			/**
			 * 필드 객체와, 해당 객체에 대한 '유효성 검사기' 를 묶는다.
			 */
			FieldMetadata(Field field, List<ConstraintValidator<? extends Annotation, ?>> validators) {
				this.field = field;
				this.validators = validators;
			}

			/**
			 * @return the field
			 */
			Field getField() {
				return field;
			}

			/**
			 * @return the validators
			 */
			List<ConstraintValidator<? extends Annotation, ?>> getValidators() {
				return validators;
			}
		}

	}
}
