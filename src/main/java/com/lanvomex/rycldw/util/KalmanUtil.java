package com.lanvomex.rycldw.util;

/**
 * All state is per instance and no method is synchronized, so one instance serves one value stream
 * on one thread.
 */
public class KalmanUtil {
    private double processNoise;        // 过程噪声（Q）- 控制算法对变化的响应速度
    private double measurementNoise;      // 测量噪声（R）- 反映测量的不确定性
    private double estimateError;          // 估计误差（P）- 当前估计值的不确定性
    private double estimatedValue;        // 估计值（X）- 滤波后的估计结果
    private boolean initialized = false; // 标记是否已初始化
    
    /**
     * 构造函数
     * @param processNoise   过程噪声，值越大表示系统状态变化越快，算法响应更灵敏
     * @param measurementNoise 测量噪声，值越大表示测量越不可靠，算法更平滑
     */
    public KalmanUtil(double processNoise, double measurementNoise) {
        this.processNoise = processNoise;
        this.measurementNoise = measurementNoise;
        this.estimateError = 1.0; // 初始估计误差设为1.0
    }
    
    /**
     * 使用初始数据初始化滤波器
     * @param initialValue 初始观测值
     */
    public void initialize(double initialValue) {
        this.estimatedValue = initialValue;
        this.estimateError = 1.0;
        this.initialized = true;
    }
    
    /**
     * 对观测值进行卡尔曼滤波
     * @param measurement 原始观测值
     * @return 滤波后的估计值
     */
    public double filter(double measurement) {
        // The first measurement seeds the estimate and is returned unchanged; smoothing starts
        // with the second call.
        if (!initialized) {
            initialize(measurement);
            return measurement;
        }
        
        // 1. 预测步骤
        // 根据上一次估计值预测当前值（简单模型：当前值 = 上一次估计值）
        double predictedValue  = this.estimatedValue;
        
        // 预测误差（加上过程噪声）
        double predictedError = this.estimateError + this.processNoise;
        
        // 2. 更新步骤
        // 计算卡尔曼增益（K），决定信任预测值还是观测值
        // K = 预测误差 / (预测误差 + 测量噪声)，结果在0～1之间
        double kalmanGain  = predictedError / (predictedError + this.measurementNoise);
        
        // 更新估计值：预测值 + 增益 × (观测值 - 预测值)
        this.estimatedValue = predictedValue  + kalmanGain  * (measurement - predictedValue );
        
        // 更新估计误差
        this.estimateError = (1 - kalmanGain ) * predictedError;
        
        // Worked example with Q=0.01, R=0.1, estimate 10, P=1 and measurement 12: predicted error
        // 1.01, gain 1.01/1.11 ≈ 0.91, new estimate ≈ 11.82, new P ≈ 0.091.
        return this.estimatedValue;
    }
    
    /**
     * 重置滤波器状态
     */
    public void reset() {
        this.initialized = false;
        // getEstimatedValue() returns 0 after a reset until the next filter() call.
        this.estimatedValue  = 0;
        this.estimateError = 1.0;
    }
    
    /**
     * 获取是否已初始化
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * 获取当前滤波值
     */
    public double getEstimatedValue() {
        return estimatedValue;
    }
}
