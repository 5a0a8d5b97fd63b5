package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtMachineOpsInfo;
import com.brameto.databases.mapper.TtMachineOpsInfoMapper;
import com.brameto.databases.service.ITtMachineOpsInfoService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 机构运行状态记录表 服务实现类
 * </p>
 *
 */
@Service
public class TtMachineOpsInfoServiceImpl extends ServiceImpl<TtMachineOpsInfoMapper, TtMachineOpsInfo> implements ITtMachineOpsInfoService {

}
